/*
 * Shows a Toast on API 26 and below with the handler inside its internal TN object replaced by a
 * wrapper that swallows WindowManager.BadTokenException while it handles messages; other errors go
 * to throwInDebugMode. The reflected fields are looked up once when the object initializes, and
 * show uses them only if that lookup succeeded.
 */
package fm.qingting.common.android.patch

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Message
import android.view.WindowManager
import android.widget.Toast
import fm.qingting.common.exception.throwInDebugMode
import java.lang.reflect.Field

object ToastPatch {

    private lateinit var tnField: Field
    private lateinit var handlerField: Field
    /**
     * Evaluated once when the object initializes; checkModel short-circuits, so on newer releases
     * no reflection runs and both lateinit fields stay unset.
     */
    private val doReflection = checkModel() && initReflection()

    @SuppressLint("PrivateApi")
    private fun initReflection() = try {
        tnField = Toast::class.java.getDeclaredField("mTN")
        tnField.isAccessible = true
        handlerField = Class.forName("android.widget.Toast\$TN").getDeclaredField("mHandler")
        handlerField.isAccessible = true
        true
    } catch (t: Throwable) {
        throwInDebugMode(t)
        false
    }

    private fun checkModel() = Build.VERSION.SDK_INT <= Build.VERSION_CODES.O

    @JvmStatic
    fun show(toast: Toast) {
        if (doReflection) {
            try {
                val tn = tnField.get(toast)
                val originalHandler = handlerField.get(tn) as Handler
                // The wrapper uses the original handler's looper, so messages are still handled on
                // the same thread.
                val handler = object : Handler(originalHandler.looper) {
                    override fun handleMessage(msg: Message) {
                        try {
                            originalHandler.handleMessage(msg)
                        } catch (t: Throwable) {
                            if (t !is WindowManager.BadTokenException) {
                                throwInDebugMode(t)
                            }
                        }
                    }
                }
                handlerField.set(tn, handler)
            } catch (t: Throwable) {
                throwInDebugMode(t)
            }
        }
        // Reached whether or not the wrapping worked, so the toast is still shown.
        try {
            toast.show()
        } catch (t: Throwable) {
            throwInDebugMode(t)
        }
    }
}
