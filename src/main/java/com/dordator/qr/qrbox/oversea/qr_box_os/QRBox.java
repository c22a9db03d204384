/*
 * Each getter reads straight from UserPreference or AppPreference and each setter writes straight
 * back, so the only value held in this object itself is the luckyDraw flag. getInstance builds the
 * single instance from MyContext's application context and builds a new one if that context
 * changes. Sets handed out are fresh HashSet copies: a caller edits the copy and stores it with
 * the matching setter.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os;

import android.content.Context;
import android.location.Location;

import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Locations;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.User;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.preference.AppPreference;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.preference.UserPreference;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.LastLocation;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app-wide store: the user, location, locale, read notifications, shop locations and the
 * waiting QR codes live in UserPreference and AppPreference. It is no Application itself: its
 * getUser() would clash with ContextWrapper.getUser(), so MyContext is the application.
 */
public class QRBox {
    private static QRBox instance;
    private final Context context;
    private final UserPreference userPreference;
    private final AppPreference appPreference;
    private boolean luckyDraw;

    private QRBox(Context context) {
        this.context = context;
        userPreference = new UserPreference(context);
        appPreference = new AppPreference(context);
    }

    public static synchronized QRBox getInstance() {
        // The contexts are compared by reference. A call made before MyContext.onCreate has set
        // its instance gets a null MyContext here and throws.
        if (instance == null || instance.context != MyContext.getInstance().getContext()) {
            instance = new QRBox(MyContext.getInstance().getContext());
        }
        return instance;
    }

    public User getUser() {
        return userPreference.getUser();
    }

    public void setUser(User user) {
        userPreference.setUser(user);
    }

    public void logout() {
        userPreference.clear();
    }

    public Location getLastLocation() {
        LastLocation last = userPreference.getLastLocation();
        if (last == null) {
            return null;
        }
        // LastLocation keeps only the two coordinates, so the Location gets an empty provider name
        // and no time or accuracy. For example, a stored (13.75, 100.5) comes back with just those
        // two values set.
        Location location = new Location("");
        location.setLatitude(last.getLatitude());
        location.setLongitude(last.getLongitude());
        return location;
    }

    public void setLastLocation(Location location) {
        // The fix's altitude, time and accuracy are dropped at this point.
        userPreference.setLastLocation(new LastLocation(location.getLatitude(), location.getLongitude()));
    }

    public Locale getLocale(Context context) {
        // Null means no language was ever chosen, so the device default applies until setLocale
        // runs.
        String language = appPreference.getLanguage();
        if (language == null) {
            return Locale.getDefault();
        }
        return new Locale(language, appPreference.getCountry());
    }

    public Locale getLocale() {
        return getLocale(context);
    }

    public void setLocale(Locale locale) {
        // Language and country are stored apart and getLocale joins them again, so Locale("th",
        // "TH") comes back as th_TH.
        appPreference.setLanguage(locale.getLanguage());
        appPreference.setCountry(locale.getCountry());
    }

    /**
     * A copy, so a caller may add to it and hand it back to setReadedNotification.
     */
    public Set<String> getReadedNotification() {
        return new HashSet<>(userPreference.getReadedNotification());
    }

    public void setReadedNotification(Set<String> ids) {
        userPreference.setReadedNotification(ids);
    }

    public Locations getShopLocations() {
        return userPreference.getShopLocations();
    }

    public void setShopLocations(Locations locations) {
        userPreference.setShopLocations(locations);
    }

    public void setLuckyDraw(boolean luckyDraw) {
        this.luckyDraw = luckyDraw;
    }

    /**
     * This is a read, add and write cycle on a copy that replaces the stored set. A JSON string
     * equal to one already waiting is kept only once.
     */
    public void addQRWaitingList(String json) {
        Set<String> waiting = getQRWaitingList();
        waiting.add(json);
        setQRWaitingList(waiting);
    }

    public Set<String> getQRWaitingList() {
        // This is a fresh HashSet, so changes to it leave the stored list alone until
        // setQRWaitingList runs.
        return new HashSet<>(userPreference.getWaitingQR());
    }

    public void setQRWaitingList(Set<String> waiting) {
        userPreference.setWaitingQR(waiting);
    }
}
