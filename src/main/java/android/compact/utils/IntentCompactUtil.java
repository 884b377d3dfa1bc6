/*
 * Turns an intent into one text line for logging: the intent's own toString followed by each extra
 * as |key=value, or the word null when there is no intent.
 */
package android.compact.utils;

import android.content.Intent;
import android.os.Bundle;

public class IntentCompactUtil {
    public static String convertIntentToString(Intent intent) {
        if (intent == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append("|").append(key).append("=").append(extras.get(key));
            }
        }
        return sb.toString();
    }
}
