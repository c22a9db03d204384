/*
 * Holds a response code and message, either of which may be null.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model

data class SimpleResponse(val code : Int?, val message: String?)
