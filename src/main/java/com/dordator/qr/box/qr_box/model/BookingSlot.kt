/*
 * Holds one booking duration option, with a mutable flag for its selection state.
 */
package com.dordator.qr.box.qr_box.model

data class BookingSlot(val DurationID: Int, val DurationDesc: String, var selected: Boolean = false)
