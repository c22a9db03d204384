/*
 * HistoryGroup is an immutable pair of an id and a search-group name, compared by value.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model

data class HistoryGroup(val id: Int, val searchGroupName: String)
