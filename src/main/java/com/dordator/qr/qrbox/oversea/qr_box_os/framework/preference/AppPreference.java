/*
 * Keeps the app's chosen language and country in a private preference file named "app-pref",
 * passing every read and write to SimplePreference.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.preference;

import android.content.Context;

public class AppPreference {
    private static final String APP_PREFERENCE = "app-pref";
    private static final String KEY_LANGUAGE = "key-language";
    private static final String KEY_COUNTRY = "key-country";

    private SimplePreference pref;

    public AppPreference(Context context) {
        pref = new SimplePreference(context, APP_PREFERENCE);
    }

    public String getLanguage() {
        // Returns null when no language was ever saved, while getCountry returns an empty string
        // instead, so callers must test each differently.
        return pref.getString(KEY_LANGUAGE, null);
    }

    public void setLanguage(String language) {
        pref.setString(KEY_LANGUAGE, language);
    }

    public String getCountry() {
        return pref.getString(KEY_COUNTRY, "");
    }

    public void setCountry(String country) {
        pref.setString(KEY_COUNTRY, country);
    }

    /**
     * Removes both keys from "app-pref" only; the user preference file is a separate file and is
     * left untouched.
     */
    public void clear() {
        pref.clear();
    }
}
