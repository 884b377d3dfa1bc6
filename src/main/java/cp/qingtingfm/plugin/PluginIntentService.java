/*
 * Concrete service that runs each payload through a new PluginTask and logs under the
 * QingTingPlugin tag. Through the no-argument constructor, that tag also names the worker thread.
 */
package cp.qingtingfm.plugin;

import android.compact.impl.TaskImpl;

import common.plugin.BaseIntentService;

import cp.qingtingfm.plugin.task.PluginTask;

public class PluginIntentService extends BaseIntentService {
    public static String TAG = "QingTingPlugin";

    public PluginIntentService() {
        this(TAG);
    }

    public PluginIntentService(String name) {
        super(name);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected TaskImpl createTask() {
        return new PluginTask();
    }
}
