/*
 * A named ArrayList of Campaign that adds no members of its own.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model

class Campaigns : ArrayList<Campaign>()
