package com.dordator.qr.qrbox.oversea.qr_box_os;

import android.app.Application;
import android.content.Context;

import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;

/**
 * The application: it holds the application context for classes that are not handed one and
 * registers the services before any screen starts.
 */
public class MyContext extends Application {
    private static MyContext instance;

    public static MyContext getInstance() {
        return instance;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ServiceLocator.getInstance().init(this);
    }
}
