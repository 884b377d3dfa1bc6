/*
 * Sets up the log module: one key serves both the encryptor and the committer, which also gets a
 * device-id lambda and a user agent ending with the system http.agent value.
 */
package fm.qingting.qtsdk

import android.content.Context
import fm.qingting.log.DefaultFunctions
import fm.qingting.log.LogModule

object SdkLogInitializer {
    fun initLog(context: Context) {
        val key = "LOG_KEY_16_BYTES".toByteArray()
        val userAgent = "Android-QingtingFM QT-ANDROID-OPENSDK/special-1.0.1.13 fm.qingting.qtsdk ${System.getProperty("http.agent")}"
        LogModule.init(DefaultFunctions.getDefaultLogEncryptor(key),
                DefaultFunctions.getDefaultCommitter(key, { QTSDK.getDeviceId() }, userAgent))
    }
}
