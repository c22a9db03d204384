/*
 * Holds four nullable strings; IsAvailable is text rather than a Boolean, so callers must compare
 * its string value.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model

data class ZoomResponse(
    val IsAvailable: String?,
    val ZoomID: String?,
    val ReportID: String?,
    val CompanyName: String?
)
