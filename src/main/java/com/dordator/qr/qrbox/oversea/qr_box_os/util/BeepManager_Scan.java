/*
 * Gives the scanner's feedback for a read code: playBeepSoundAndVibrate plays a tone through the
 * base class's beep, then vibrates only when the device has a vibrator, picking the vibrate call
 * by Android version.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.util;

import android.app.Activity;
import android.content.Context;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The feedback for a code read by the scanner: a short beep and a short vibration.
 */
public class BeepManager_Scan extends BeepManager {

    private static final int BEEP_MS = 150;
    private static final long VIBRATE_MS = 200L;

    public BeepManager_Scan(Activity activity) {
        super(activity);
    }

    /**
     * The tone starts before the vibrator check, so a device without a vibrator still beeps.
     */
    public void playBeepSoundAndVibrate() {
        beep(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // VibrationEffect exists only from Android O; older versions take the plain duration in
        // milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATE_MS);
        }
    }
}
