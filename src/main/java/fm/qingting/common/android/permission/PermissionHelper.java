/*
 * Sorts the requested permissions into held and missing, and if none are missing it reports to the
 * callback at once. Otherwise it gives the request a new code and stores the callback in a static
 * map under that code. It then either asks the system directly or passes the permissions that need
 * an explanation to the callback's onShowRationale, which later calls continueRequest or
 * cancelRequest. The activity must forward its onRequestPermissionsResult here; that method finds
 * the callback by code, adds the held permissions to the granted list, reports, and removes the
 * entry.
 */
package fm.qingting.common.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import fm.qingting.common.exception.ErrorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 可以辅助 {@link Activity} 动态申请权限的帮助类，便于拦截权限申请时机
 * <p>
 * 检查或请求权限时都要使用此类，而不是 {@link ActivityCompat}
 * </p>
 */
public class PermissionHelper {

    private static final String TAG = "PermissionHelper";

    /**
     * mode 之一：只对系统建议解释的权限显示用途
     */
    public static final int MODE_NORMAL = 0;
    /**
     * mode 之一：除系统建议解释的权限外，首次请求的权限也显示用途
     */
    public static final int MODE_FORCE_RATIONALE = 1;
    /**
     * mode 之一：不提示权限用途，直接向用户请求权限
     */
    public static final int MODE_NO_RATIONALE = 2;

    static SparseArray<PermissionCallback> mCallbacks = new SparseArray<>();
    /**
     * Codes start at 1 and only grow. Each request that reaches the system or a rationale takes
     * the next code, which is its key in mCallbacks.
     */
    private static int maxRequestCode = 0;

    /**
     * 向用户请求获取某些权限。请在
     * {@link PermissionCallback#onPermissionResult(List, List, boolean)} 回调方法中检查权限结果。
     * <p>
     * 需要强调的是，用户有权随时编辑某个权限的授权状态，哪怕应用当前已经获取过并在使用这个权限了，也需要做好权限被移除后无法获取到的准备。
     * </p>
     *
     * @param activity      权限请求所属的 activity
     * @param callback      权限请求的回调
     * @param rationaleMode 解释模式，取值为 {@link PermissionHelper#MODE_NORMAL}，{@link PermissionHelper#MODE_FORCE_RATIONALE} 或者
     *                      {@link PermissionHelper#MODE_NO_RATIONALE}
     * @param permissions   需要请求的权限列表
     */
    @UiThread
    public static void requestPermission(Activity activity, @NonNull PermissionCallback callback, int rationaleMode, String... permissions) {
        List<String> needReq = new ArrayList<>();
        List<String> hasReq = new ArrayList<>();
        for (String permission : permissions) {
            if (hasSelfPermission(activity, permission)) {
                hasReq.add(permission);
            } else {
                needReq.add(permission);
            }
        }

        // When everything is already held, the denied list passed on is empty and nothing is
        // registered, so no request code is used up.
        if (needReq.isEmpty()) {
            // 所有权限都已经有了
            callback.onPermissionResult(hasReq, needReq, false);
            return;
        }

        // The fields are set before any rationale is shown, because continueRequest and
        // cancelRequest read the activity, the lists and the code from the callback.
        int newRequestCode = ++maxRequestCode;
        callback.setActivity(activity);
        callback.permissionsHeld = hasReq;
        callback.permissionsToRequest = needReq;
        callback.requestCode = newRequestCode;
        mCallbacks.put(newRequestCode, callback);

        List<String> needRationale;
        if (rationaleMode == MODE_FORCE_RATIONALE) {
            needRationale = new ArrayList<>();
            for (String per : needReq) {
                // A rationale is shown unless the system does not suggest one and the permission
                // was already recorded as asked. On a first request with no system suggestion,
                // permissionChecked returns false and records the permission, so the rationale is
                // shown. On the next request it returns true, so the rationale is skipped. Because
                // of short-circuiting, the record is touched only when the system suggests no
                // rationale.
                if (!(!ActivityCompat.shouldShowRequestPermissionRationale(activity, per) && permissionChecked(activity, per))) {
                    needRationale.add(per);
                }
            }
        } else if (rationaleMode == MODE_NO_RATIONALE) {
            // With no rationale, the list is always empty, so the request goes straight to the
            // system dialog.
            needRationale = Collections.emptyList();
        } else {
            needRationale = new ArrayList<>();
            for (String per : needReq) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, per)) {
                    needRationale.add(per);
                }
            }
        }

        // In the rationale branch the system dialog is not opened here; the entry stays in
        // mCallbacks until the callback continues or cancels.
        if (needRationale.isEmpty()) {
            // 所有权限都没有向用户表示理由的必要。
            ActivityCompat.requestPermissions(activity, needReq.toArray(new String[0]), newRequestCode);
        } else {
            // 部分或所有权限需要向用户征求授权同意。
            callback.onShowRationale(needRationale);
        }
    }

    /**
     * Returns false the first time a permission is seen and true after that, because the first
     * call writes the flag. The flag stays until the preferences file is cleared.
     */
    private static boolean permissionChecked(Context context, String permission) {
        SharedPreferences sp = context.getSharedPreferences("fm.qingting.common_PermissionCheckRecord", Context.MODE_PRIVATE);
        boolean checked = sp.getBoolean("permission_checked_" + permission, false);
        if (!checked) {
            sp.edit().putBoolean("permission_checked_" + permission, true).apply();
        }
        return checked;
    }

    /**
     * 确定当前应用是否已经授权请求当前权限。
     *
     * @param permissionName 密级权限的名字
     * @return {@code true} 若授权，{@code false} 若没有
     */
    public static boolean hasSelfPermission(Context context, String permissionName) {
        try {
            int result = ContextCompat.checkSelfPermission(context, permissionName);
            return (result == PackageManager.PERMISSION_GRANTED);
        } catch (RuntimeException t) {
            ErrorUtil.throwInDebugMode(t);
        }
        return false;
    }

    /**
     * {@link Activity} 权限申请结果回调接管接口，需要在 Activity 的
     * {@link Activity#onRequestPermissionsResult(int, String[], int[])} 中调用该方法转发结果。
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // A code with no entry, such as one already reported or cancelled, is logged and ignored.
        PermissionCallback callback = mCallbacks.get(requestCode);
        if (callback == null) {
            Log.w(TAG, "Corresponding callback not found.");
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // permissions and grantResults are read by the same index, so they must be parallel arrays
        // of equal length.
        for (int i = 0, len = permissions.length; i < len; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // Held permissions were never sent to the system, so they are added here so that the
        // callback sees the full original set.
        granted.addAll(callback.permissionsHeld);
        callback.onPermissionResult(granted, denied, false);
        mCallbacks.remove(requestCode);
    }

    /**
     * 跳到权限设置页面
     */
    public static void jumpToPermissionSetting(Context context) {
        // Opens this app's details screen in system settings. NEW_TASK lets a context that is not
        // an activity start it.
        Uri packageURI = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
