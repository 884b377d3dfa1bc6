package common.plugin;

import android.util.Log;

/**
 * Logcat output that the host switches on with the "enableLogcat" extra.
 */
public class LogUtil {
    private static boolean enabled = false;

    public static void enableLogcat(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
