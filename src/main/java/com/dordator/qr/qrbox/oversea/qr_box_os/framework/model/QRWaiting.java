/*
 * create fills all four fields at once. There are no setters, so a record does not change after it
 * is built. The record round-trips as the JSON strings kept in QRBox's waiting list.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model;

/**
 * A scan made without a connection, kept as JSON until ResendQRService sends it.
 */
public class QRWaiting {
    private String code;
    private String type;
    private double lat;
    private double lng;

    public static QRWaiting create(String code, String type, double lat, double lng) {
        QRWaiting qrWaiting = new QRWaiting();
        qrWaiting.code = code;
        qrWaiting.type = type;
        qrWaiting.lat = lat;
        qrWaiting.lng = lng;
        return qrWaiting;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
