/*
 * Holds one existing booking as date and time strings.
 */
package com.dordator.qr.box.qr_box.model

data class MyBookingSlot(val BookingDate: String, val BookingTime: String)
