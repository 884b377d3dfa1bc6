/*
 * Acts as the host: a content provider that collects results sent back by the plug-in, plus
 * helpers that build payloads and intents and run PluginIntentService to completion. Callers run
 * register before start so that RESULTS is empty and the provider answers under the payload's
 * auth. Once start returns, RESULTS holds what call collected during that run.
 */
package cp.qingtingfm.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.compact.impl.TaskPayload;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host app: its provider takes the results that the plug-in sends back, and start runs
 * an intent through PluginIntentService as the host starts it.
 */
public class Host extends ContentProvider {
    /**
     * Static, so results written by the provider instance that Robolectric creates are visible to
     * tests; copy-on-write allows iteration while call adds.
     */
    public static final List<TaskPayload> RESULTS = new CopyOnWriteArrayList<>();

    public static void register(String auth) {
        RESULTS.clear();
        Robolectric.setupContentProvider(Host.class, auth);
    }

    public static TaskPayload payload(String auth, String type, String content) {
        TaskPayload payload = new TaskPayload();
        // identify comes from type, for example submit gives task-submit, and PluginServiceTest
        // checks results against that.
        payload.identify = "task-" + type;
        payload.auth = auth;
        payload.type = type;
        payload.cp = "qingting";
        payload.content = content;
        return payload;
    }

    public static Intent intent(TaskPayload payload, String baseUrl) {
        // enableLogcat true switches on the plug-in's LogUtil output for every run.
        return new Intent(RuntimeEnvironment.getApplication(), PluginIntentService.class)
                .putExtra("taskpayload", payload).putExtra("baseurl", baseUrl).putExtra("enableLogcat", true);
    }

    /** Runs the intent through the service; returns once onHandleIntent is done. */
    public static void start(Intent intent) {
        ServiceController<PluginIntentService> controller = Robolectric.buildService(PluginIntentService.class, intent);
        // create() runs onCreate, which starts the service's worker thread. startCommand queues
        // the intent, and idling that thread's looper runs onHandleIntent before start returns.
        PluginIntentService service = controller.create().get();
        controller.startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only method sendMessagesToHost with action setTaskPayload is recorded; any other call is
        // ignored and returns null.
        if ("sendMessagesToHost".equals(method) && "setTaskPayload".equals(extras.getString("action"))) {
            RESULTS.add(new Gson().fromJson(extras.getString("extra_json"), TaskPayload.class));
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
