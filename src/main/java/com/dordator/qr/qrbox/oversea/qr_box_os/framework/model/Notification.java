/*
 * The fields have no setters or constructor arguments, so only reflection-based parsing fills
 * them. Callers compare isZoom with "Y" and parse sendDate themselves, and either value may be
 * null.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model;

/**
 * sendDate is "yyyy-MM-ddTHH:mm:ss"; isZoom "Y" marks a video call invitation.
 */
public class Notification {
    private int id;
    private String title;
    private String description;
    private String sendDate;
    private String isZoom;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSendDate() {
        return sendDate;
    }

    public String getIsZoom() {
        return isZoom;
    }
}
