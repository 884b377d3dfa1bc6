/*
 * Holds the process-wide base URL, replaced only by a non-empty, different value.
 */
package common.plugin;

import android.text.TextUtils;

public class StaticParam {
    public static String BaseUrl = null;

    public static void updateBaseUrlIfNeed(String input) {
        if (TextUtils.isEmpty(input) || input.equals(BaseUrl)) {
            return;
        }
        BaseUrl = input;
    }
}
