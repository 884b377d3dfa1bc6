/*
 * Exercises the device-identity helpers under Robolectric, with the telephony service and the
 * secure settings driven through their shadows. The first test shuts off every device source one
 * by one (phone permission, Android id, serial) and shows that generateDeviceId is then random. It
 * then opens the IMEI and shows the SDK's id matches a fresh one. The second test shows the SIM
 * operator is only read from a ready SIM and how operator codes map to the operator constants. The
 * third checks the shape of the MAC address the host yields.
 */
package fm.qingting.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import fm.qingting.common.android.device.DeviceIdUtil;
import fm.qingting.common.android.device.Hardware;
import fm.qingting.common.android.device.SimNotReadyException;
import fm.qingting.common.android.device.SimOperatorHelper;
import fm.qingting.qtsdk.QTSDK;
import java.net.NetworkInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /** From Android 10 a granted READ_PHONE_STATE no longer lets an ordinary app read the serial. */
    @Implements(Build.class)
    public static class ShadowSerialDenied extends ShadowBuild {
        /**
         * Every call to Build.getSerial under this shadow throws, so the serial can never feed the
         * device id in a test that installs it.
         */
        @Implementation
        protected static String getSerial() {
            throw new SecurityException("The user does not meet the requirements to access device identifiers.");
        }
    }

    /**
     * Only this test runs with the serial denied; the other tests see the default Build shadow.
     */
    @Test
    @Config(shadows = ShadowSerialDenied.class)
    public void deviceIdIsRandomWithoutDeviceFieldsAndStableWithThem() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf(Hardware.getTelephonyManager());
        phone.setDeviceId("358240051111110");
        // With the telephony shadow's own permission check off, getIMEIOrEmpty answers the empty
        // string rather than the IMEI or an exception.
        phone.setReadPhoneStatePermission(false);
        assertEquals("", Hardware.getIMEIOrEmpty());
        // The shadow's check is on again, but the application has not yet been granted
        // READ_PHONE_STATE, so the IMEI stays unreadable until the grant below.
        phone.setReadPhoneStatePermission(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // For this stored value getAndroidId answers empty, so the Android id gives the generator
        // nothing either.
        assertEquals("", Hardware.getAndroidId());
        // no READ_PHONE_STATE, no Android id, no serial
        assertNotEquals(DeviceIdUtil.INSTANCE.generateDeviceId(), DeviceIdUtil.INSTANCE.generateDeviceId());

        // Granting the permission to the application is what makes the IMEI readable.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("358240051111110", Hardware.getIMEIOrEmpty());
        // Once the IMEI is readable, a fresh generateDeviceId equals the id the SDK reports, so
        // the id now follows from the device fields instead of being drawn at random.
        String id = QTSDK.INSTANCE.getDeviceId();
        assertEquals(id, DeviceIdUtil.INSTANCE.generateDeviceId());
        phone.setSimSerialNumber("89860012345678901234");
        phone.setLine1Number("13800000000");
        // getIMSIOrEmpty returns the value set through setSimSerialNumber.
        assertEquals("89860012345678901234", Hardware.getIMSIOrEmpty());
        assertEquals("13800000000", Hardware.getLine1Number());
    }

    @Test
    public void simOperatorNeedsReadySim() throws Exception {
        ShadowTelephonyManager phone = shadowOf(Hardware.getTelephonyManager());
        phone.setSimOperator("46001");
        // The operator code is set but the SIM is absent, so getSimOperator must throw even though
        // a code exists.
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertThrows(SimNotReadyException.class, Hardware::getSimOperator);
        // getCurrentOperatorType does not let SimNotReadyException escape; it answers
        // OPERATOR_NONE for a SIM that is not ready.
        assertEquals(SimOperatorHelper.OPERATOR_NONE, SimOperatorHelper.getCurrentOperatorType());
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("46001", Hardware.getSimOperator());
        assertEquals(SimOperatorHelper.OPERATOR_CHINA_UNICOM, SimOperatorHelper.getCurrentOperatorType());

        // An empty code gives OPERATOR_NONE, while a code missing from the table ("310260") gives
        // OPERATOR_UNKNOWN, so the two cases stay apart.
        assertEquals(SimOperatorHelper.OPERATOR_NONE, SimOperatorHelper.parseOperatorType(""));
        assertEquals(SimOperatorHelper.OPERATOR_CHINA_MOBILE, SimOperatorHelper.parseOperatorType("46007"));
        assertEquals(SimOperatorHelper.OPERATOR_CHINA_TELECOM, SimOperatorHelper.parseOperatorType("46011"));
        assertEquals(SimOperatorHelper.OPERATOR_UNKNOWN, SimOperatorHelper.parseOperatorType("310260"));
    }

    @Test
    public void macAddressIsLowerHexOrTheFallback() throws Exception {
        String mac = Hardware.getMacAddress();
        // Six lower-case two-digit hex groups joined by colons; the message argument shows the
        // actual value on failure.
        assertTrue(mac, mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        // What the host offers decides the answer: only when neither eth1 nor wlan0 exists is the
        // fixed fallback address required.
        if (NetworkInterface.getByName("eth1") == null && NetworkInterface.getByName("wlan0") == null) {
            assertEquals("02:00:00:00:00:00", mac);
        }
    }
}
