/*
 * Gives the device id by calling DeviceIdUtil.generateDeviceId on each request.
 */
package fm.qingting.qtsdk

import fm.qingting.common.android.device.DeviceIdUtil

object QTSDK {
    fun getDeviceId(): String = DeviceIdUtil.generateDeviceId()
}
