/*
 * Base worker service that turns each incoming intent into one plugin task run. It first applies
 * the base URL and logcat flag carried in the intent, then takes a TaskPayload from the extras,
 * checks it, and hands it to the task from createTask. When the task reports back, the payload is
 * serialized to JSON and passed through a ContentResolver call to the content provider whose
 * authority the payload names. Subclasses supply only the task and the log tag.
 */
package common.plugin;

import android.app.IntentService;
import android.compact.impl.TaskCallback;
import android.compact.impl.TaskImpl;
import android.compact.impl.TaskPayload;
import android.compact.utils.IntentCompactUtil;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

public abstract class BaseIntentService extends IntentService {
    protected abstract TaskImpl createTask();

    protected abstract String getTag();

    public BaseIntentService() {
        this("");
    }

    public BaseIntentService(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent != null) {
            StaticParam.updateBaseUrlIfNeed(intent.getStringExtra("baseurl"));
            LogUtil.enableLogcat(intent.getBooleanExtra("enableLogcat", false));
        }
        onHandleIntent(getApplicationContext(), intent);
    }

    private String getSimpleClassName() {
        return getClass().getSimpleName();
    }

    private void onHandleIntent(final Context context, Intent intent) {
        LogUtil.d(getTag(), getSimpleClassName() + "|onHandleIntent|" + IntentCompactUtil.convertIntentToString(intent) + "|" + AndroidUtil.getPluginVersion(getApplicationContext()));
        Bundle extras = intent.getExtras();
        if (extras == null) {
            LogUtil.d(getTag(), getSimpleClassName() + "|extra|null");
            return;
        }
        // Any extra under this key that is not a TaskPayload counts as missing, and the intent is
        // dropped.
        Object obj = extras.get("taskpayload");
        TaskPayload taskPayload = obj instanceof TaskPayload ? (TaskPayload) obj : null;
        if (taskPayload == null) {
            LogUtil.d(getTag(), getSimpleClassName() + "|taskpayload|unknown");
            return;
        }
        // identify and auth are both required; auth later becomes the authority of the result URI.
        if (taskPayload.identify == null || taskPayload.auth == null) {
            LogUtil.d(getTag(), getSimpleClassName() + "|payload|illegal");
            return;
        }
        Log.d(getTag(), getSimpleClassName() + "|createTask|type|" + taskPayload.type + "|cp|" + taskPayload.cp);
        // A new task is created for each intent; the callback builds its result bundle from
        // whatever payload the task returns.
        createTask().run(context.getApplicationContext(), taskPayload, new TaskCallback() {
            @Override
            public void onResult(TaskPayload task) {
                LogUtil.d(getTag(), getSimpleClassName() + "|onResult|" + task.state + "|" + task.identify + "|" + task.ex);
                Bundle bundle = new Bundle();
                bundle.putString("action", PluginAction.ACTION_SET_TASK_PAYLOAD);
                // The whole payload, including state, identify and ex, is sent as JSON under
                // extra_json.
                bundle.putString("extra_json", new Gson().toJson(task));
                // Send the result back to the host's content provider
                Uri uri = Uri.parse("content://" + task.auth);
                // Failures of the provider call are only logged, so a missing or failing host
                // provider does not crash the service.
                try {
                    context.getApplicationContext().getContentResolver().call(uri, PluginMethod.METHOD_SEND_MESSAGES_TO_HOST, null, bundle);
                } catch (Exception e) {
                    Log.d(getTag(), getSimpleClassName() + "|Exception|" + e.getMessage());
                    LogUtil.d(getTag(), getSimpleClassName() + "|Exception|" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }
}
