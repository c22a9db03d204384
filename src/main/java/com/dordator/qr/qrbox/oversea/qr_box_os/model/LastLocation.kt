package com.dordator.qr.qrbox.oversea.qr_box_os.model

/**
 * The last fix, as kept in UserPreference.
 */
data class LastLocation(val latitude: Double, val longitude: Double)
