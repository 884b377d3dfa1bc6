/*
 * On Android 6.0 (API 23) and earlier, finds the runtime's hidden finalizer watchdog daemon by
 * reflection and stops it. init is the only entry point and does nothing on newer releases, and
 * any reflection failure goes to throwInDebugMode.
 */
package fm.qingting.common.android.patch

import android.os.Build
import fm.qingting.common.exception.throwInDebugMode

/**
 * Stops the finalizer watchdog daemon on API 23 and below.
 */
object FinalizerWatchDogPatch {

    fun init() {
        if (checkModel()) {
            doPatch()
        }
    }

    private fun checkModel() = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M

    private fun doPatch() {
        try {
            val daemonsFinalizerWatchdogClass =
                Class.forName("java.lang.Daemons\$FinalizerWatchdogDaemon")
            // INSTANCE is a static field, so get(null) reads it without a receiver.
            val instanceField = daemonsFinalizerWatchdogClass.getDeclaredField("INSTANCE")
            instanceField.isAccessible = true
            val instance = instanceField.get(null)
            val stopMethod = daemonsFinalizerWatchdogClass.getMethod("stop")
            stopMethod.isAccessible = true
            stopMethod.invoke(instance)
        } catch (t: Throwable) {
            throwInDebugMode(t)
        }
    }
}
