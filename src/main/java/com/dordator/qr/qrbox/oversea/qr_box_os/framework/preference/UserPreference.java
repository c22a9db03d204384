/*
 * Stores user-related state in the "user-pref" file through SimplePreference. The User, the shop
 * Locations and the LastLocation are saved as JSON objects and come back null when absent or
 * unreadable. Waiting QR codes and read notification ids are saved as string sets, and their
 * getters fall back to a new empty HashSet when nothing was saved.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.preference;

import android.content.Context;

import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Locations;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.User;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.LastLocation;

import java.util.HashSet;
import java.util.Set;

public class UserPreference {
    private static final String USER_PREFERENCE = "user-pref";
    private static final String KEY_USER = "key-user";
    private static final String KEY_WAITING_QR = "key-waiting-qr";
    private static final String KEY_READED_NOTIFICATION = "key-readed-notification";
    private static final String KEY_LOCATION = "last-location";

    private SimplePreference pref;

    public UserPreference(Context context) {
        pref = new SimplePreference(context, USER_PREFERENCE);
    }

    public void setUser(User user) {
        pref.setObject(KEY_USER, user);
    }

    public User getUser() {
        return pref.getObject(KEY_USER, User.class);
    }

    public void setWaitingQR(Set<String> qrList) {
        pref.setSetString(KEY_WAITING_QR, qrList);
    }

    public Set<String> getWaitingQR() {
        // To change the stored set, copy it, edit the copy and pass that to setWaitingQR, because
        // the instance returned by getStringSet must not be edited in place.
        return pref.getSetString(KEY_WAITING_QR, new HashSet<String>());
    }

    private static final String KEY_SHOP_LOCATION = "key-shop-location";

    public void setShopLocations(Locations locations) {
        pref.setObject(KEY_SHOP_LOCATION, locations);
    }


    public Locations getShopLocations() {
        return pref.getObject(KEY_SHOP_LOCATION, Locations.class);
    }

    public Set<String> getReadedNotification() {
        // The same copy-then-save rule applies to the read notification ids.
        return pref.getSetString(KEY_READED_NOTIFICATION, new HashSet<String>());
    }

    public void setReadedNotification(Set<String> ids) {
        pref.setSetString(KEY_READED_NOTIFICATION, ids);
    }
    
    public LastLocation getLastLocation() {
        // Null until setLastLocation has been called, or when the stored JSON no longer parses
        // into LastLocation.
        return pref.getObject(KEY_LOCATION, LastLocation.class);
    }

    public void setLastLocation(LastLocation location) {
        pref.setObject(KEY_LOCATION, location);
    }

    /**
     * Clears every entry in "user-pref", including the user, the waiting QR codes and the
     * locations, while "app-pref" is left intact.
     */
    public void clear() {
        pref.clear();
    }
}
