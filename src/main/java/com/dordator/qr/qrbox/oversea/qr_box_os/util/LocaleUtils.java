package com.dordator.qr.qrbox.oversea.qr_box_os.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the app's chosen language: makes it the default locale and returns a context whose
 * resources use it (the screens wrap their base context with it).
 */
public class LocaleUtils {

    private LocaleUtils() {
    }

    public static Context setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
