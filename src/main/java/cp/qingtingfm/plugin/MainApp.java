/*
 * Application entry that initializes the QingTingTransition singleton once per process, before any
 * service's onCreate runs.
 */
package cp.qingtingfm.plugin;

import android.app.Application;
import android.util.Log;

import cp.qingtingfm.plugin.task.PluginTask;
import cp.qingtingfm.plugin.task.QingTingTransition;

public class MainApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        QingTingTransition.get().init(getApplicationContext());
        Log.d(PluginTask.TAG, "QT Application onCreate, init QT sdk");
    }
}
