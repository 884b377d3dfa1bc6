/*
 * Keeps a cached view of the device's active network and notifies listeners when it changes. At
 * initialization the object registers a connectivity broadcast receiver that compares a fresh
 * ConnectivityManager result with the cached one. When they differ, it stores the new value and
 * calls each listener with it. New listeners get the current value at once, and the query helpers
 * read the cached field rather than asking the system. getNetworkClass separately maps a mobile
 * subtype to a 2G, 3G or 4G class.
 */
package fm.qingting.common.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import fm.qingting.common.android.appContext
import fm.qingting.common.util.Listenable

object NetworkManager : Listenable<(NetworkInfo?) -> Unit>() {

    //移动数据2G网络
    const val NETWORK_CLASS_2_G = 1

    //移动数据3G网络
    const val NETWORK_CLASS_3_G = 2

    //移动数据4G网络
    const val NETWORK_CLASS_4_G = 3

    //未知网络
    const val NETWORK_CLASS_UNKNOWN = 0

    const val TYPE_NONE = -1

    val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Volatile
    var activeNetworkInfo: NetworkInfo? = null
        private set

    init {
        activeNetworkInfo = getConnectedNetwork()
        appContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val old = activeNetworkInfo
                val new = getConnectedNetwork()
                // Listeners fire only when the new value differs from the cached one, including a
                // change to or from null.
                if (old != new) {
                    activeNetworkInfo = new
                    // Copies listenerList under the object's lock and calls the copy outside it,
                    // so a listener may add or remove listeners without altering the list being
                    // iterated.
                    val listeners = synchronized(this@NetworkManager) { ArrayList(listenerList) }
                    listeners.forEach { it.invoke(new) }
                }
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun addListener(listener: ((NetworkInfo?) -> Unit)?) {
        super.addListener(listener)
        // Calls the new listener right away with the cached network, which may be null.
        listener?.invoke(activeNetworkInfo)
    }

    private fun getConnectedNetwork(): NetworkInfo? {
        return connectivityManager.activeNetworkInfo
    }

    fun isWiFiActive(): Boolean {
        return activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
    }

    fun isCellularActive(): Boolean {
        return activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE
    }

    fun getActiveNetworkType(): Int {
        return activeNetworkInfo?.type ?: TYPE_NONE
    }

    fun hasActiveNetwork(): Boolean {
        return activeNetworkInfo != null
    }

    fun noActiveNetwork(): Boolean {
        return activeNetworkInfo == null
    }

    /**
     * Returns the network class (2G, 3G, 4G or unknown) for the subtype of [networkInfo].
     */
    @JvmStatic
    fun getNetworkClass(networkInfo: NetworkInfo): Int {
        // Example: an LTE subtype returns NETWORK_CLASS_4_G (3), and a subtype not listed returns
        // NETWORK_CLASS_UNKNOWN (0).
        when (networkInfo.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS,//  = 1
            TelephonyManager.NETWORK_TYPE_EDGE,// = 2
            TelephonyManager.NETWORK_TYPE_CDMA,// = 4
            TelephonyManager.NETWORK_TYPE_1xRTT,// = 7
            TelephonyManager.NETWORK_TYPE_IDEN,// = 11
            TelephonyManager.NETWORK_TYPE_GSM// = 16
            -> return NETWORK_CLASS_2_G

            TelephonyManager.NETWORK_TYPE_UMTS,//    = 3
            TelephonyManager.NETWORK_TYPE_EVDO_0,//  = 5
            TelephonyManager.NETWORK_TYPE_EVDO_A,//  = 6
            TelephonyManager.NETWORK_TYPE_HSDPA,//   = 8
            TelephonyManager.NETWORK_TYPE_HSUPA,//   = 9
            TelephonyManager.NETWORK_TYPE_HSPA,//    = 10
            TelephonyManager.NETWORK_TYPE_EVDO_B,//  = 12
            TelephonyManager.NETWORK_TYPE_EHRPD,//   = 14
            TelephonyManager.NETWORK_TYPE_HSPAP,//   = 15
            TelephonyManager.NETWORK_TYPE_TD_SCDMA// = 17
            -> return NETWORK_CLASS_3_G

            TelephonyManager.NETWORK_TYPE_LTE,//    = 13
            TelephonyManager.NETWORK_TYPE_IWLAN,// = 18
            19
            -> return NETWORK_CLASS_4_G

            else -> return NETWORK_CLASS_UNKNOWN
        }
    }

}
