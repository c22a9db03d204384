/*
 * Names a list of MyBookingSlot values as its own type, with no added members.
 */
package com.dordator.qr.box.qr_box.model

import java.util.ArrayList

class MyBookingSlots : ArrayList<MyBookingSlot>()
