/*
 * Reads device hardware and telephony details through the process-wide appContext: IMEI, SIM
 * serial, Android ID, MAC address, SIM operator and phone number. IMEI and Android ID are fetched
 * once under double-checked locking and kept in volatile fields, so later calls return the first
 * stored result without querying the system again. The OrEmpty variants wrap the
 * permission-annotated getters and turn any exception into an empty string.
 */
package fm.qingting.common.android.device

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.support.annotation.RequiresPermission
import android.telephony.TelephonyManager
import fm.qingting.common.android.appContext
import fm.qingting.common.digest.Digits
import java.net.NetworkInterface

/**
 * <pre>
 *     desc   : 设备硬件相关信息
 * </pre>
 */
@SuppressLint("HardwareIds")
object Hardware {
    /** 延迟初始化的缓存值 */
    @Volatile
    private var androidId: String? = null
    @Volatile
    private var imei: String? = null

    /**
     * This is initialised together with the object, so touching Hardware before initApplication
     * has set appContext throws from the lateinit property.
     */
    @JvmStatic
    val telephonyManager: TelephonyManager =
            appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /**
     * 获取IMEI
     *
     *
     * 长度不足 8 位时返回空字符串。
     * 需要权限：READ_PHONE_STATE
     *
     * @return IMEI
     */
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    @JvmStatic
    fun getIMEI(): String {
        if (imei == null) {
            synchronized(this) {
                if (imei == null) {
                    val id: String? = telephonyManager.deviceId
                    // A null ID, or one shorter than 8 characters, is cached as an empty string,
                    // so the telephony service is not asked again.
                    imei = if (id != null && id.length >= 8) id else ""
                }
            }
        }
        return imei!!
    }

    /**
     * 获取 IMEI，出错时返回空字符串
     */
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun getIMEIOrEmpty(): String {
        return try {
            getIMEI()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 获取IMSI
     *
     *
     * 取自 SIM 卡序列号。
     * 需要权限：READ_PHONE_STATE
     *
     * @return 为空时返回空字符串
     */
    @JvmStatic
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    fun getIMSI(): String {
        // Nothing is cached here; each call queries TelephonyManager again.
        return telephonyManager.simSerialNumber ?: ""
    }

    /**
     * 获取IMSI，出错时返回空字符串
     */
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun getIMSIOrEmpty(): String {
        return try {
            getIMSI()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Get AndroidId
     *
     * @return androidId
     */
    @JvmStatic
    fun getAndroidId(): String {
        if (androidId == null) {
            synchronized(this) {
                if (androidId == null) {
                    val id: String? = Settings.Secure.getString(appContext.contentResolver,
                            Settings.Secure.ANDROID_ID)
                    androidId = if ("9774d56d682e549c".equals(id, ignoreCase = true)) {
                        // 9774d56d682e549c 视为无效值
                        ""
                    } else {
                        // A null setting is cached as empty too, so this never returns null, and
                        // the non-null empty value stops later re-queries.
                        id ?: ""
                    }
                }
            }
        }
        return androidId!!
    }

    /**
     * 获取MAC
     *
     * @return mac
     */
    @JvmStatic
    fun getMacAddress(): String {
        var mac = ""
        // Below Android M the Wi-Fi connection info is tried first, and any non-null info returns
        // its address directly, skipping the interface lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val info = wifi.connectionInfo
                if (info != null) {
                    mac = info.macAddress
                    return mac
                }
            } catch (e: Exception) {
            }
        }
        try {
            // Tries eth1 and then wlan0; if both are missing, the !! throws and the catch returns
            // 02:00:00:00:00:00.
            var networkInterface = NetworkInterface.getByName("eth1")
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0")
            }

            mac = Digits.bytesToHex(networkInterface!!.hardwareAddress, true, ":")
        } catch (e: Exception) {
            mac = "02:00:00:00:00:00"
        }

        return mac
    }

    /**
     * 获取当前设备Sim卡运营商
     *
     * @return SIM 卡运营商代码
     * @throws SimNotReadyException 如果当前 SIM 卡状态不能读取运营商信息
     */
    @JvmStatic
    @Throws(SimNotReadyException::class)
    fun getSimOperator(): String {
        // The operator code is read only in SIM_STATE_READY. Any other state throws
        // SimNotReadyException carrying the state number, which getCurrentOperatorType maps to
        // OPERATOR_NONE.
        if (telephonyManager.simState != TelephonyManager.SIM_STATE_READY) {
            throw SimNotReadyException("Sim is not ready. Current state is ${telephonyManager.simState}")
        }
        return telephonyManager.simOperator
    }

    /**
     * 获取手机号码
     * @return 本机号码
     */
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    @JvmStatic
    fun getLine1Number(): String {
        return telephonyManager.line1Number ?: ""
    }
}
