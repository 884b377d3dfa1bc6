@file:JvmName("ContextUtil")

package fm.qingting.common.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper

/**
 * <pre>
 *     desc   : Context 管理类
 * </pre>
 */

/**
 * 进程的 Application Context
 */
@Volatile
lateinit var appContext: Context
    /**
     * Only initApplication assigns this. Reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private set

/**
 * 在 Application 初始化时调用
 *
 * 初始化应用程序的 Context
 *
 * @param application 应用程序
 */
fun initApplication(application: Application) {
    appContext = application
}

/**
 * 遍历 [ContextWrapper]，查找 [Context] 所在的 [Activity].
 *
 * @receiver 要提取 Activity 的 Context
 * @return 如果成功，则返回一个 Activity
 * @throws IllegalArgumentException 该 Context 不是 [Activity]，也未包装 [Activity].
 */
fun Context.extractActivity(): Activity {
    var c = this
    // Unwraps nested wrappers until an Activity is found. A Context that is neither an Activity
    // nor a ContextWrapper ends the loop and throws.
    while (c is ContextWrapper) {
        if (c is Activity) {
            return  c
        }
        c = c.baseContext
    }
    throw IllegalArgumentException("Not an Activity or a wrapper with Activity.")
}

fun <T : Activity> Context.extractActivity(cls: Class<T>): T {
    val activity = extractActivity()
    // Checked here so a mismatch fails with a clear message. The generic cast below is unchecked
    // and would not fail at this point.
    if (!cls.isInstance(activity)) {
        throw ClassCastException("Found an activity instance, but not an instance of $cls")
    }
    @Suppress("UNCHECKED_CAST")
    return activity as T
}

private inline fun <reified T : Activity> Context.extractActivity2(): T {
    val activity = extractActivity()
    if (activity !is T) {
        throw ClassCastException("Found an activity instance, but not an instance of ${T::class}")
    }
    return activity
}
