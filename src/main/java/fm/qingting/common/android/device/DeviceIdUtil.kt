/*
 * Builds a device identifier. collectDeviceStrings fills a list with the IMEI and serial. When no
 * IMEI is readable, it also adds the Android ID and several Build fields. generateDeviceId then
 * hashes the space-joined entries into a name-based UUID, so the same inputs always give the same
 * ID. When the list comes back empty, a random UUID is returned instead, and that differs on each
 * call.
 */
package fm.qingting.common.android.device

import android.Manifest
import android.annotation.SuppressLint
import android.os.Build
import android.text.TextUtils
import fm.qingting.common.android.appContext
import fm.qingting.common.android.permission.PermissionHelper
import java.util.UUID

object DeviceIdUtil {
    fun generateDeviceId(): String {
        val characteristics = arrayListOf<String?>()

        collectDeviceStrings(characteristics)

        // The list is empty only when collectDeviceStrings cleared it, meaning no IMEI, Android ID
        // or serial could be read.
        return if (characteristics.isEmpty()) {
            UUID.randomUUID().toString()
        } else {
            // 每一项后面都跟一个空格
            val sb = StringBuilder()
            // A null entry is appended as the text "null", so a list of imei and null hashes the
            // text "imei null ".
            characteristics.forEach { sb.append(it).append(" ") }
            UUID.nameUUIDFromBytes(sb.toString().toByteArray()).toString()
        }
    }


    @SuppressLint("MissingPermission", "HardwareIds")
    private fun collectDeviceStrings(output: MutableList<String?>) {
        val granted = PermissionHelper.hasSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE)
        val imei = if (granted) {
            Hardware.getIMEIOrEmpty()
        } else {
            null
        }
        // From O, reading the serial needs READ_PHONE_STATE, so without that permission it stays
        // null. From Q, an app that may not read it gets a SecurityException, and it stays null too.
        val serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (granted) try { Build.getSerial() } catch (e: SecurityException) { null } else null
        } else {
            Build.SERIAL
        }

        output.add(imei)
        output.add(serial)
        // Android ID and Build fields join only when no IMEI was read, so a device with an IMEI is
        // identified by IMEI and serial alone.
        if (TextUtils.isEmpty(imei)) {
            val id = Hardware.getAndroidId()
            if (TextUtils.isEmpty(id) && TextUtils.isEmpty(serial)) {
                // 获取不到 androidId / serial 时清空，调用方改用随机 UUID
                output.clear()
                return
            }
            output.add(id)
            output.add(Build.BOARD)
            output.add(Build.BRAND)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Android 5.0 之后才有多 ABI 支持
                output.add(Build.SUPPORTED_ABIS.joinToString("") { "$it;" })
            } else {
                output.add("${Build.CPU_ABI};${Build.CPU_ABI2};")
            }
            output.add(Build.DEVICE)
            output.add(Build.MANUFACTURER)
            output.add(Build.MODEL)
            output.add(Build.PRODUCT)
            output.add(Build.USER)
        }
    }
}
