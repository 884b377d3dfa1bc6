/*
 * Exercises LogDB and the log content provider behind it. Logs and beacons are stored in bulk,
 * fetched with a limit and removed by id. Rows also go in and out through the provider directly: a
 * single serialized insert, and a delete with an id list holding a bad entry. The test ends with
 * the provider's errors for an unknown table and for update. The database work runs inside
 * onWorker.
 */
package fm.qingting.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import cp.qingtingfm.plugin.MainApp;
import fm.qingting.common.io.SerializationUtil;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {

    @Test
    public void beansGoThroughProviderAndRoomAndAreRemovedById() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The test application is MainApp, which starts the log committer, so the stored rows have
        // to be kept from it.
        assertTrue(app instanceof MainApp);
        // no network: the committer started by MainApp leaves the stored rows alone
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LogDB db = new LogDB();
        LogBean log = new LogBean();
        log.setContent(new byte[] {7, 8, 9});
        log.setType("2");
        TestThreads.onWorker(() -> {
            // The same bean stored twice still gives two rows with distinct ids.
            db.storeLog(Arrays.asList(log, log));
            db.storeBeacon(Arrays.asList(new BeaconBean("playlogv6", "a"), new BeaconBean("search_v6", "b")));
            List<LogBean> logs = db.fetchLog();
            assertEquals(2, logs.size());
            assertArrayEquals(new byte[] {7, 8, 9}, logs.get(0).getContent());
            assertEquals("2", logs.get(1).getType());
            // A limit of 1 returns the first beacon stored, and a limit above the count returns
            // all of them.
            List<BeaconBean> beacons = db.fetchBeacon(1);
            assertEquals(1, beacons.size());
            assertEquals("playlogv6:a", beacons.get(0).getType() + ":" + beacons.get(0).getContent());
            assertEquals(2, db.fetchBeacon(5).size());
            // no trailing limit: every row
            try (Cursor all = app.getContentResolver().query(LogProviderKt.makeUri("temp_data", null), null, null, null, null)) {
                assertEquals(2, all.getCount());
            }

            // Removing by id takes out only that row; the other log remains.
            db.removeLog(Arrays.asList(logs.get(0).getId()));
            assertEquals(logs.get(1).getId(), db.fetchLog().get(0).getId());
            db.removeLog(Arrays.asList(logs.get(1).getId()));
            db.removeBeacon(Arrays.asList(beacons.get(0).getId()));
            // a single insert, and an id list with a wrong entry, which is left out
            ContentValues values = new ContentValues();
            // A beacon serialized with toBlob and inserted through the "logs" URI is read back by
            // fetchBeacon; with the one beacon left from before, that makes two.
            values.put("data", SerializationUtil.toBlob(new BeaconBean("ad_track_v6", "c")));
            app.getContentResolver().insert(LogProviderKt.makeUri("logs", null), values);
            assertEquals(2, db.fetchBeacon(5).size());
            String ids = db.fetchBeacon(5).get(0).getId() + ",x," + db.fetchBeacon(5).get(1).getId();
            // The selection is a comma-separated id list; "x" is skipped, so the count is 2, and
            // both the logs and the beacons are then empty.
            assertEquals(2, app.getContentResolver().delete(LogProviderKt.makeUri("logs", null), ids, null));
            assertTrue(db.fetchLog().isEmpty());
            assertTrue(db.fetchBeacon(5).isEmpty());
            return null;
        });
        // A table name the provider does not know throws IllegalArgumentException, thrown on the
        // worker and passed on by onWorker.
        assertThrows(IllegalArgumentException.class, () -> TestThreads.onWorker(() ->
                app.getContentResolver().query(LogProviderKt.makeUri("other", "0"), null, null, null, null)));
        // update is not supported for any table; this fails before any database work, so it is
        // called from the main thread.
        assertThrows(UnsupportedOperationException.class, () ->
                app.getContentResolver().update(LogProviderKt.makeUri("logs", null), new ContentValues(), null, null));
    }
}
