package com.dordator.qr.qrbox.oversea.qr_box_os.util;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Short tones for the scanner screens, played through ToneGenerator (no sound file). Creating one
 * routes the activity's volume keys to the stream the tones play on; the subclasses add the tones
 * their screens ask for.
 */
public class BeepManager {

    protected static final int STREAM = AudioManager.STREAM_MUSIC;
    private static final String TAG = BeepManager.class.getSimpleName();

    protected final Activity activity;

    public BeepManager(Activity activity) {
        this.activity = activity;
        activity.setVolumeControlStream(STREAM);
    }

    /**
     * Plays one tone and releases the generator once it is over. A device that cannot make a
     * ToneGenerator just stays silent.
     */
    protected void beep(int toneType, int durationMs) {
        final ToneGenerator toneGenerator;
        try {
            toneGenerator = new ToneGenerator(STREAM, ToneGenerator.MAX_VOLUME);
        } catch (RuntimeException e) {
            Log.w(TAG, "No tone: " + e);
            return;
        }
        toneGenerator.startTone(toneType, durationMs);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toneGenerator.release();
            }
        }, durationMs + 50);
    }
}
