/*
 * Serializes Ex objects with Gson after stamping them with the plugin's version. It reads that
 * version from the package manager once and caches the name and code in static fields.
 */
package common.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import common.plugin.task.Ex;

import java.net.URLEncoder;

public class AndroidUtil {
    private static Gson mGson = new Gson();
    private static String versionCode = null;
    private static String versionName = null;

    /**
     * Stamps the cached versionName_versionCode string, so the values only appear once
     * getPluginVersion has run; before that both parts are null. A null ex is serialized by Gson
     * as "null".
     */
    public static String toJson(Ex ex) {
        if (ex != null) {
            ex.setVer(versionName + "_" + versionCode);
        }
        return mGson.toJson(ex);
    }

    public static String getPluginVersion(Context context) {
        return getVersionName(context) + "_" + getVersionCode(context);
    }

    private static String getVersionCode(Context context) {
        int code = 0;
        // Only a call that finds the cache empty queries the package manager; a failed lookup
        // caches "0", so later calls never retry.
        if (TextUtils.isEmpty(versionCode)) {
            try {
                code = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            versionCode = String.valueOf(code);
        }
        return versionCode;
    }

    private static String getVersionName(Context context) {
        if (TextUtils.isEmpty(versionName)) {
            try {
                // On failure versionName stays null and the next call queries again; the name is
                // URL-encoded, so "1.0 beta" becomes "1.0+beta".
                versionName = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
                versionName = URLEncoder.encode(versionName, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }
}
