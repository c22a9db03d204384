/*
 * Wraps one private SharedPreferences file with typed getters and setters, storing arbitrary
 * objects as JSON strings made by the Gson instance registered in ServiceLocator. Each setter
 * opens its own editor and saves with apply, so the new value is visible to reads in this process
 * at once while the disk write happens in the background. ServiceLocator.init must have run before
 * setObject or getObject is used, because getGson fetches Gson from it on every call.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;
import com.google.gson.Gson;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SimplePreference {

    private SharedPreferences preference;

    public SimplePreference(Context context, String preferenceName) {
        preference = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preference.getString(key, defValue);
    }

    public void setString(String key, String value) {
        preference.edit().putString(key, value).apply();
    }

    /**
     * The boxed Boolean, Integer and Long arguments here and below are unboxed for
     * SharedPreferences, so passing null as a value or default throws NullPointerException.
     */
    public void setBoolean(String key, Boolean value) {
        preference.edit().putBoolean(key, value).apply();
    }

    public Boolean getBoolean(String key, Boolean defValue) {
        return preference.getBoolean(key, defValue);
    }

    public void setInteger(String key, Integer value) {
        preference.edit().putInt(key, value).apply();
    }

    public Integer getInteger(String key, Integer defValue) {
        return preference.getInt(key, defValue);
    }

    public void setObject(String key, Object value) {
        preference.edit().putString(key, getGson().toJson(value)).apply();
    }

    public Long getLong(String key, Long defValue) {
        return preference.getLong(key, defValue);
    }

    public void setLong(String key, Long value) {
        preference.edit().putLong(key, value).apply();
    }

    public void setSetString(String key, Set<String> value) {
        preference.edit().putStringSet(key, value).apply();
    }

    public Set<String> getSetString(String key, Set<String> defValue) {
        return preference.getStringSet(key, defValue);
    }


    /**
     * Returns null in three cases: the key is absent, it holds an empty string, or Gson fails to
     * parse it into clazz, since any exception from fromJson is caught here.
     */
    public <T> T getObject(String key, Class<T> clazz) {
        String json = preference.getString(key, null);
        if (StringUtils.isNotEmpty(json)) {
            try {
                return getGson().fromJson(json, clazz);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Not cached, so it always reflects the Gson currently held by ServiceLocator, and it is null
     * if init has not run.
     */
    private Gson getGson() {
        return ServiceLocator.getInstance().getService(Gson.class);
    }

    public void clear() {
        // Wipes every key of this one named file only.
        preference.edit().clear().apply();
    }
}
