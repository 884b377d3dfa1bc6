/*
 * Tests PermissionHelper against a Robolectric activity, with CAMERA granted and RECORD_AUDIO
 * never granted. Permissions already held are answered at once. Missing ones are requested through
 * the activity, and the result is routed back by its request code to the one registered callback.
 * The tests also cover the rationale modes, the continue and cancel choices after a rationale, and
 * the jump to the app's settings screen. Recorder flattens each callback into a string so the
 * outcome can be compared in one assertion.
 */
package fm.qingting.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import fm.qingting.common.android.permission.PermissionCallback;
import fm.qingting.common.android.permission.PermissionHelper;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    /**
     * Each test gets a new Recorder, since JUnit builds a new instance of the class per test.
     */
    private final Recorder callback = new Recorder();

    /**
     * Keeps only the last rationale list and the last result, the result as
     * "granted|denied|cancel".
     */
    static class Recorder extends PermissionCallback {
        String rationale;
        String result;

        @Override
        public void onShowRationale(List<String> permissions) {
            rationale = permissions.toString();
        }

        @Override
        public void onPermissionResult(List<String> granted, List<String> denied, boolean cancel) {
            result = granted + "|" + denied + "|" + cancel;
        }
    }

    @Before
    public void grantCamera() {
        // A fresh activity per test, so lastRequest starts out null.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).grantPermissions(CAMERA);
    }

    private ShadowActivity.PermissionsRequest lastRequest() {
        // Null while the activity has asked the system for nothing.
        return shadowOf(activity).getLastRequestedPermission();
    }

    private void rationaleSuggested(boolean suggested) {
        // Sets what shouldShowRequestPermissionRationale answers for RECORD_AUDIO only.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, suggested);
    }

    @Test
    public void heldPermissionsAnswerAtOnceAndResultsAddThem() {
        // CAMERA is held, so the callback answers synchronously with cancel false and the system
        // is never asked.
        PermissionHelper.requestPermission(activity, callback, PermissionHelper.MODE_NORMAL, CAMERA);
        assertEquals("[" + CAMERA + "]|[]|false", callback.result);
        assertNull(lastRequest());

        callback.result = null;
        // Only the missing RECORD_AUDIO is requested, and the callback waits for the result.
        PermissionHelper.requestPermission(activity, callback, PermissionHelper.MODE_NO_RATIONALE, CAMERA, AUDIO);
        assertNull(callback.result);
        assertArrayEquals(new String[] {AUDIO}, lastRequest().requestedPermissions);
        int code = lastRequest().requestCode;
        // The result must carry the code the request was made with; the helper merges the held
        // CAMERA into granted and reports RECORD_AUDIO as denied.
        PermissionHelper.onRequestPermissionsResult(activity, code, new String[] {AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("[" + CAMERA + "]|[" + AUDIO + "]|false", callback.result);
        // the callback is gone once answered
        callback.result = null;
        // The same code again finds no callback, so nothing is reported.
        PermissionHelper.onRequestPermissionsResult(activity, code, new String[] {AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(callback.result);
    }

    @Test
    public void rationaleModes() {
        rationaleSuggested(true);
        // With the system suggesting a rationale, MODE_NORMAL shows the rationale and holds back
        // the request until the callback continues.
        PermissionHelper.requestPermission(activity, callback, PermissionHelper.MODE_NORMAL, AUDIO);
        assertEquals("[" + AUDIO + "]", callback.rationale);
        assertNull(lastRequest());
        rationaleSuggested(false);
        // Without the suggestion, MODE_NORMAL asks straight away.
        PermissionHelper.requestPermission(activity, callback, PermissionHelper.MODE_NORMAL, AUDIO);
        assertArrayEquals(new String[] {AUDIO}, lastRequest().requestedPermissions);

        // forced: the first request of a permission shows the rationale, later ones do not
        callback.rationale = null;
        // MODE_FORCE_RATIONALE shows the rationale although the system no longer suggests it.
        PermissionHelper.requestPermission(activity, callback, PermissionHelper.MODE_FORCE_RATIONALE, AUDIO);
        assertEquals("[" + AUDIO + "]", callback.rationale);
        callback.rationale = null;
        int code = lastRequest().requestCode;
        PermissionHelper.requestPermission(activity, callback, PermissionHelper.MODE_FORCE_RATIONALE, AUDIO);
        assertNull(callback.rationale);
        // The assertion requires a gap of two between the request seen before and this one, so the
        // forced rationale call above also used up a request code.
        assertEquals(code + 2, lastRequest().requestCode);
    }

    @Test
    public void rationaleContinuesOrCancels() {
        rationaleSuggested(true);
        PermissionHelper.requestPermission(activity, callback, PermissionHelper.MODE_NORMAL, CAMERA, AUDIO);
        // continueRequest sends the held-back request, and still asks only for the missing
        // RECORD_AUDIO.
        callback.continueRequest();
        assertArrayEquals(new String[] {AUDIO}, lastRequest().requestedPermissions);

        PermissionHelper.requestPermission(activity, callback, PermissionHelper.MODE_NORMAL, CAMERA, AUDIO);
        // The code the cancelled request would have used, one above the last one sent, in line
        // with the rationale call taking its own code.
        int code = lastRequest().requestCode + 1;
        // Cancelling reports at once: held CAMERA granted, RECORD_AUDIO denied, cancel true.
        callback.cancelRequest();
        assertEquals("[" + CAMERA + "]|[" + AUDIO + "]|true", callback.result);
        callback.result = null;
        // A late result with the cancelled request's code finds no callback and is dropped.
        PermissionHelper.onRequestPermissionsResult(activity, code, new String[] {AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(callback.result);
    }

    @Test
    public void jumpToPermissionSettingOpensAppDetails() {
        // Called with the application, not an activity, so the intent needs FLAG_ACTIVITY_NEW_TASK
        // to start.
        PermissionHelper.jumpToPermissionSetting(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names the test app's own package.
        assertEquals("package:cp.qingtingfm.plugin", intent.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
