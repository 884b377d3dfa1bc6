package fm.qingting.common.android.permission;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * One instance serves one request; PermissionHelper overwrites its fields on each call.
 */
public abstract class PermissionCallback {
    private static final String TAG = "PermissionCallback";

    /**
     * Weak so a pending callback held in the static map does not keep the activity alive.
     */
    private WeakReference<Activity> activityRef;
    List<String> permissionsHeld;
    List<String> permissionsToRequest;
    int requestCode;

    void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * 将要向用户显示请求某些权限的原因，你需要在这里自行提示用户这些权限的用法。
     * <p>
     * 一旦某个权限拒绝了“不再提示”，onShowRationale()方法就不会再被调用到，另外在设备全新安装或者权限被清理的情况下，也都不会被调用。
     * </p>
     * <p>
     * 这个回调方法不是必须实现的，因为有些时候，你可以确信用户不会去删除权限。
     * </p>
     *
     * @param permissionsToRationale 将要向用户显示请求原因的权限列表。
     */
    public void onShowRationale(List<String> permissionsToRationale) {
        // Reached only when a rationale is needed; MODE_NO_RATIONALE never calls it.
        throw new UnsupportedOperationException("Method onShowRationale() not implemented.");
    }

    /**
     * 权限对话框结果回调，调用时刻为系统弹出权限对话框或 {@code onShowRationale()} 的实现者调用 {@link #continueRequest()} 或
     * {@link #cancelRequest()} 方法之后。 所有权限请求都有回调结果，不会存在没有回调的情况。对于已经具有权限的情况，也<i>仍然会</i>有回调。
     *
     * @param permissionsGranted  已被授予的权限
     * @param permissionsDenied   未被授予的权限
     * @param cancel 请求判定帮助模块是否调用了 {@code cancelRequest()} 方法中断了本次请求。若为 {@code true} 则 permissionsDenied
     *               不包含被拒绝权限，但也包含所有未同意的权限。
     */
    abstract public void onPermissionResult(List<String> permissionsGranted, List<String> permissionsDenied, boolean cancel);

    /**
     * 取消增加权限请求。调用此方法后不会再收到系统的请求权限对话框回调，而是转到 {@code onPermissionResult()} 回调中，并将 cancel 传参为
     * {@code true} 标识此情况。
     */
    public final void cancelRequest() {
        // Unregister first, so a later system result for this code is dropped.
        PermissionHelper.mCallbacks.remove(requestCode);
        onPermissionResult(permissionsHeld, permissionsToRequest, true);
    }

    /**
     * 确认增加权限请求。调用此方法后会进行一次系统的请求权限对话框，然后将系统回调转发给 {@code onPermissionResult()} 回调。
     */
    public final void continueRequest() {
        Activity activity = activityRef.get();
        // No request is made here, and onPermissionResult is not called.
        if (activity == null) {
            Log.w(TAG, "Activity gone during rationale display.");
        } else {
            ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
        }
    }
}
