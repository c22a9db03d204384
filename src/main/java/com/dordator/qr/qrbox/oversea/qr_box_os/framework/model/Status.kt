package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model

/**
 * Reply of ScanQR, EndZoom and InsertBookingTime; code 200 means accepted.
 */
data class Status(val code: Int, val message: String?)
