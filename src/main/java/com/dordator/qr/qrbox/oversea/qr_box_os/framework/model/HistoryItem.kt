/*
 * HistoryItem is an immutable holder of three nullable strings, compared by value.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model

data class HistoryItem(val lineA: String?, val lineB: String?, val lineC: String?)
