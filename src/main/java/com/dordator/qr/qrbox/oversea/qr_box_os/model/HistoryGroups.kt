/*
 * HistoryGroups is a plain ArrayList of HistoryGroup under its own class name.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model

class HistoryGroups : ArrayList<HistoryGroup>()
