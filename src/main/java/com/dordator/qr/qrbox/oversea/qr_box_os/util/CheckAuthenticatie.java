package com.dordator.qr.qrbox.oversea.qr_box_os.util;

import com.dordator.qr.qrbox.oversea.qr_box_os.MyContext;

/**
 * The older screens' internet check, made with the application context; see ConnectionUtils.
 */
public class CheckAuthenticatie {

    private CheckAuthenticatie() {
    }

    public static boolean CheckInternetStatus() {
        return ConnectionUtils.isOnline(MyContext.getInstance().getContext());
    }
}
