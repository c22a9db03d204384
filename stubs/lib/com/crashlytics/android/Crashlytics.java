// Stand-in for Crashlytics (Fabric, not served here): a logged exception goes to android.util.Log.
package com.crashlytics.android;

public class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();
    public final Core core = new Core();

    public static Crashlytics getInstance() { return INSTANCE; }

    public static class Core {
        public void logException(Throwable throwable) {
            android.util.Log.e("Crashlytics", "Non-fatal exception", throwable);
        }
    }
}
