/*
 * Logs under the AppLog tag: warnings always, debug lines only after setEnabled(true). The flag is
 * volatile so every thread sees a change.
 */
package logging;

import android.util.Log;

public final class Logger {
    private static final String TAG = "AppLog";
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void d(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
