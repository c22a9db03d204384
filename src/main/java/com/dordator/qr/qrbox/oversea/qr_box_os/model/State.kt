/*
 * Holds a State record with a required English name and an optional local name; toString returns
 * NAME_EN, so anything that prints a State shows that name.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model

data class State(val CountryID: Int, val NAME_EN : String, val NAME_LOCAL: String?) {
    override fun toString(): String {
        return NAME_EN
    }
}
