/*
 * Pairs an id with a name; toString returns only the name.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model

data class Channel(val id: Int, val name: String) {
    override fun toString(): String {
        return name
    }
}
