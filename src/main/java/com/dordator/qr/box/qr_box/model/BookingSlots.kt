/*
 * Names a list of BookingSlot values as its own type, with no added members.
 */
package com.dordator.qr.box.qr_box.model

import java.util.ArrayList

class BookingSlots : ArrayList<BookingSlot>()
