/*
 * Ties a numeric FunctionID to two required name strings and an optional LineAt_URL.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model

data class UserPermission(
    val FunctionID: Int,
    val FunctionName_TH: String,
    val FunctionName_EN: String,
    val LineAt_URL: String?
)
