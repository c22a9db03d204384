package com.dordator.qr.qrbox.oversea.qr_box_os.util;

import android.app.Activity;

/**
 * The beeper the older scanner keeps for a wrong code. Its screen only creates it, which routes
 * the volume keys to the beep stream (see BeepManager).
 */
public class BeepManager_Wrong extends BeepManager {

    public BeepManager_Wrong(Activity activity) {
        super(activity);
    }
}
