/*
 * Exercises shared utility code under Robolectric: context lookup, error reporting, serialization
 * of the log beans, the shared IO executor, listener registries, lazy suppliers, the toast patch
 * and the lifecycle adapter. Reports and listener events pass through record into the per-test
 * list seen, so each test asserts on what was collected and in what order. ErrorUtil's reporter is
 * set through a static call, and the test that switches to debug mode restores release mode at its
 * end.
 */
package fm.qingting.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.Toast;

import common.plugin.AndroidUtil;
import fm.qingting.common.android.ActivityLifecycleCallbacksAdapter;
import fm.qingting.common.android.ContextUtil;
import fm.qingting.common.android.patch.FinalizerWatchDogPatch;
import fm.qingting.common.android.patch.ToastPatch;
import fm.qingting.common.exception.CaughtException;
import fm.qingting.common.exception.ErrorUtil;
import fm.qingting.common.io.SerializationUtil;
import fm.qingting.common.thread.SharedExecutors;
import fm.qingting.common.util.KeyedListenable;
import fm.qingting.common.util.LazySupplier;
import fm.qingting.common.util.LazySupplierKt;
import fm.qingting.common.util.Listenable;
import fm.qingting.log.BeaconBean;
import fm.qingting.log.LogBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new list for each test, because JUnit creates a new instance for each test method.
     */
    private final List<Object> seen = new ArrayList<>();

    /**
     * Returns Unit so that this::record fits where Kotlin expects a function returning Unit.
     */
    private Unit record(Object event) {
        seen.add(event);
        return Unit.INSTANCE;
    }

    /**
     * Sends reports into seen; with debug true, throwInDebugMode rethrows instead, as the error
     * test checks.
     */
    private void reportTo(boolean debug) {
        ErrorUtil.initErrorReporter(debug, this::record);
    }

    @Test
    public void contextUtilKnowsTheAppAndFindsTheActivityBehindWrappers() {
        assertSame(app, ContextUtil.getAppContext());
        // Expected to equal the 1.0_1 that the service tests read from ex.ver.
        assertEquals("1.0_1", AndroidUtil.getPluginVersion(app));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Context wrapped = new ContextWrapper(new ContextWrapper(activity));
        // extractActivity is expected to unwrap both ContextWrapper layers to reach the activity.
        assertSame(activity, ContextUtil.extractActivity(wrapped, Activity.class));
        // The activity behind the wrappers is not a ListActivity, and asking for one is expected
        // to throw ClassCastException.
        assertThrows(ClassCastException.class, () -> ContextUtil.extractActivity(wrapped, ListActivity.class));
        // The application context has no activity behind it, so the lookup is expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ContextUtil.extractActivity(app));
    }

    @Test
    public void errorsAreReportedInReleaseAndThrownInDebug() {
        // In release mode each of the six calls below reports one CaughtException instead of
        // throwing. The three callReportingError forms return null, the fallback and the supplied
        // value.
        reportTo(false);
        IllegalStateException cause = new IllegalStateException("boom");
        ErrorUtil.throwInDebugMode(cause);
        ErrorUtil.throwInDebugMode("while testing", cause);
        ErrorUtil.runReportingError(() -> {
            throw cause;
        });
        assertNull(ErrorUtil.callReportingError(() -> {
            throw cause;
        }));
        assertEquals("fallback", ErrorUtil.callReportingError(() -> {
            throw cause;
        }, "fallback"));
        assertEquals("supplied", ErrorUtil.<String>callReportingError(() -> {
            throw cause;
        }, () -> "supplied"));
        // Six reports: two from throwInDebugMode, one from runReportingError and three from
        // callReportingError.
        assertEquals(6, seen.size());
        for (Object report : seen) {
            assertTrue(report instanceof CaughtException);
        }
        // The first report wraps the cause itself. The second, given a message, wraps an exception
        // carrying that message.
        assertSame(cause, ((Throwable) seen.get(0)).getCause());
        assertEquals("while testing", ((Throwable) seen.get(1)).getCause().getMessage());
        // A null throwable gives an empty string rather than throwing.
        assertEquals("", ErrorUtil.getStackTraceString(null));
        assertTrue(ErrorUtil.getStackTraceString(cause).contains("boom"));

        reportTo(true);
        // In debug mode the same cause object is rethrown, not wrapped.
        assertSame(cause, assertThrows(IllegalStateException.class, () -> ErrorUtil.throwInDebugMode(cause)));
        // in debug mode a patch attempt would throw: SDK 35 is left alone
        FinalizerWatchDogPatch.INSTANCE.init();
        // Still six, so neither the debug rethrow nor the patch init reported anything.
        assertEquals(6, seen.size());
        reportTo(false);
    }

    @Test
    public void serializationRoundTripsAndChecksTheClass() {
        BeaconBean beacon = new BeaconBean("playlogv6", "x");
        // Sets the Kotlin var id, so the round trip below also checks that id is parcelled.
        beacon.setId(5);
        byte[] blob = SerializationUtil.toBlob(beacon);
        BeaconBean back = SerializationUtil.toParcelable(blob, BeaconBean.class);
        assertEquals("5 playlogv6 x", back.getId() + " " + back.getType() + " " + back.getContent());
        // The same blob read as LogBean is expected to fail with IllegalArgumentException instead
        // of producing a wrong bean.
        assertThrows(IllegalArgumentException.class, () -> SerializationUtil.toParcelable(blob, LogBean.class));

        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b"));
        assertEquals(list, SerializationUtil.toObject(SerializationUtil.toBlob(list)));
        assertEquals(list, SerializationUtil.toObject(SerializationUtil.toString(list)));
        // Bytes that are not a serialized object, and a null string, give null instead of
        // throwing.
        assertNull(SerializationUtil.toObject(new byte[] {1, 2, 3}));
        assertNull(SerializationUtil.toObject((String) null));
    }

    @Test
    public void fullIoPoolHandsOverflowToTheBackupPool() throws Exception {
        reportTo(false);
        CountDownLatch gate = new CountDownLatch(1);
        // Counting down to 41 finishes only if every task runs at once, including one beyond what
        // the IO pool holds.
        CountDownLatch started = new CountDownLatch(41);
        for (int i = 0; i < 41; i++) {
            SharedExecutors.IO_EXECUTOR.execute(() -> {
                started.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // the 41st task runs while all 40 IO threads wait
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Released after the check so that no task stays parked after the test.
        gate.countDown();
        // The first report's cause carries the fixed overflow message from the pool hand-off.
        assertEquals("Thread pool is full. Stacktrace is in the cause Exception.",
                ((Throwable) seen.get(0)).getCause().getMessage());
    }

    @Test
    public void listenersAreAddedRemovedAndDispatched() {
        Listenable<String> listenable = new Listenable<>();
        // Expected outcome: null is not dispatched and the repeated a is dispatched once, so after
        // removing b only a reaches record.
        for (String listener : Arrays.asList("a", null, "b", "a")) {
            listenable.addListener(listener);
        }
        listenable.removeListener("b");
        listenable.dispatchListenerEvents(this::record);
        listenable.removeAllListeners();
        listenable.dispatchListenerEvents(this::record);
        // removeAllListeners leaves nothing, so the second dispatch adds nothing.
        assertEquals(Arrays.asList("a"), seen);

        KeyedListenable<String, String> keyed = new KeyedListenable<>();
        keyed.addListener("k1", "a");
        keyed.addListener("k1", "b");
        keyed.addListener("k2", "c");
        // The null listener under k2 is expected not to reach record.
        keyed.addListener("k2", null);
        keyed.removeListener("k1", "a");
        keyed.dispatchListenerEvents("k1", this::record);
        keyed.dispatchListenerEvents("k2", this::record);
        keyed.removeListener("k1", "b");
        // Removing k1's last listener is expected to drop the key from the map, not leave an empty
        // entry.
        assertFalse(keyed.listenerHashMap.containsKey("k1"));
        keyed.removeListenersByKey("k2");
        keyed.dispatchListenerEvents("k2", this::record);
        keyed.addListener("k3", "d");
        keyed.removeAllListeners();
        keyed.dispatchListenerEvents("k3", this::record);
        // seen already held a from the first half, so the keyed part adds only b and c; later
        // dispatches to k2 and k3 add nothing.
        assertEquals(Arrays.asList("a", "b", "c"), seen);
    }

    @Test
    public void lazySuppliersSupplyOnce() {
        AtomicInteger calls = new AtomicInteger();
        LazySupplier<String> lazy = new LazySupplier<>();
        assertEquals("v1", lazy.get(() -> "v" + calls.incrementAndGet()));
        // The first value is kept and this second supplier never runs.
        assertEquals("v1", lazy.get(() -> "v" + calls.incrementAndGet()));
        String[] cache = {null};
        for (int i = 0; i < 2; i++) {
            // On the first pass the cache is empty and the supplier gives v2. On the second pass
            // the getter returns the cached v2 without calling it.
            assertEquals("v2", LazySupplierKt.doubleCheckedLockLazySupply(() -> "v" + calls.incrementAndGet(),
                    () -> cache[0], v -> {
                        cache[0] = v;
                        return Unit.INSTANCE;
                    }, cache));
        }
        // One call from LazySupplier and one from the double-checked helper.
        assertEquals(2, calls.get());
    }

    @Test
    public void toastAndLifecycleAdapter() {
        Toast toast = Toast.makeText(app, "hello", Toast.LENGTH_SHORT);
        ToastPatch.show(toast);
        // ToastPatch.show is expected to show the same toast object, as ShadowToast records it.
        assertSame(toast, ShadowToast.getLatestToast());

        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                seen.add("resumed");
            }
        });
        // setup() resumes the activity once and the later steps never resume it again, so the
        // adapter's other empty callbacks leave seen with one entry.
        Robolectric.buildActivity(Activity.class).setup().saveInstanceState(new Bundle()).pause().stop().destroy();
        assertEquals(Arrays.asList("resumed"), seen);
    }
}
