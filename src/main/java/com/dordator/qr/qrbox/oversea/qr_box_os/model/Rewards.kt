/*
 * Gives a list of Reward items its own named type, so the element type is fixed without generic
 * parameters.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model

class Rewards : ArrayList<Reward>()
