/*
 * Promotion is an immutable pair of strings: an image address and a link.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model

data class Promotion(val imageUrl: String, val url: String)
