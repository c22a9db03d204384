package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model

/**
 * A shop's location, as FindQRCompanyById lists them.
 */
data class Location(val name: String?, val lat: Double, val lng: Double)
