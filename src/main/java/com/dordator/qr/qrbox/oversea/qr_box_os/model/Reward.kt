/*
 * Reward is an immutable value of six nullable strings, and total arrives as text rather than as a
 * number.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model

data class Reward(val groupID: String?, val title: String?, val description: String?, val total: String?, val unit: String?, val imageURL: String?)
