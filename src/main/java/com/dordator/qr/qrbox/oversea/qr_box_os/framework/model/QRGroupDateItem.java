/*
 * Collects QRDateItem entries under one date string. The date and the list reference are fixed,
 * but getItems returns the live list, so callers add entries directly.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model;

import java.util.ArrayList;
import java.util.List;

public class QRGroupDateItem {
    private final List<QRDateItem> items = new ArrayList<>();
    private final String date;

    public QRGroupDateItem(String date) {
        this.date = date;
    }

    public List<QRDateItem> getItems() {
        return items;
    }

    public String getDate() {
        return date;
    }
}
