/*
 * Drives the NetworkManager singleton through Robolectric's connectivity shadow. The test sets the
 * active NetworkInfo, sends the connectivity broadcast and idles the main looper so the manager's
 * receiver runs. It then checks the state queries and what a listener is told. The last part maps
 * mobile subtypes to network classes through getNetworkClass.
 */
package fm.qingting.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import fm.qingting.common.net.NetworkManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    /**
     * Builds a connected, available NetworkInfo of the given type and subtype; type 0 is
     * ConnectivityManager.TYPE_MOBILE.
     */
    private static NetworkInfo network(int type, int subtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void followsTheActiveNetworkAndTellsListeners() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo lte = network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // No broadcast is sent before these checks, so the manager answers from the active network
        // the shadow reports.
        connectivity.setActiveNetworkInfo(lte);
        NetworkManager manager = NetworkManager.INSTANCE;
        assertTrue(manager.isCellularActive() && !manager.isWiFiActive() && manager.hasActiveNetwork());
        assertEquals(ConnectivityManager.TYPE_MOBILE, manager.getActiveNetworkType());

        List<NetworkInfo> seen = new ArrayList<>();
        // The listener is called at once with the current network (lte), before any change is
        // broadcast.
        manager.addListener(info -> {
            seen.add(info);
            return Unit.INSTANCE;
        });
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, 0);
        // The second wifi is no change and must not reach the listener; null stands for losing the
        // network and is passed on as null.
        for (NetworkInfo next : Arrays.asList(wifi, wifi, null)) {
            connectivity.setActiveNetworkInfo(next);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The broadcast is only delivered when the main looper runs; without idling, the
            // listener would see none of these changes.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // at once, then on each change only
        assertEquals(Arrays.asList(lte, wifi, null), seen);
        assertTrue(manager.noActiveNetwork() && !manager.isWiFiActive());
        // With no active network the type falls to TYPE_NONE.
        assertEquals(NetworkManager.TYPE_NONE, manager.getActiveNetworkType());

        assertEquals(NetworkManager.NETWORK_CLASS_4_G, NetworkManager.getNetworkClass(lte));
        assertEquals(NetworkManager.NETWORK_CLASS_3_G, NetworkManager.getNetworkClass(network(0, TelephonyManager.NETWORK_TYPE_HSPAP)));
        assertEquals(NetworkManager.NETWORK_CLASS_2_G, NetworkManager.getNetworkClass(network(0, TelephonyManager.NETWORK_TYPE_EDGE)));
        // NR is not in the class table, so it maps to NETWORK_CLASS_UNKNOWN rather than to a newer
        // class.
        assertEquals(NetworkManager.NETWORK_CLASS_UNKNOWN, NetworkManager.getNetworkClass(network(0, TelephonyManager.NETWORK_TYPE_NR)));
    }
}
