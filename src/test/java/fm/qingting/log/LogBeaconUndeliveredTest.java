/*
 * Shows that a beacon the committer cannot deliver stays in the database and is still there after
 * the committer's final attempt.
 */
package fm.qingting.log;

import static fm.qingting.log.TestThreads.onWorker;
import static fm.qingting.log.TestThreads.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import qtstub.AudioApiStub;

@RunWith(RobolectricTestRunner.class)
public class LogBeaconUndeliveredTest {
    @Test
    public void undeliveredBeaconStaysForTheNextPoll() throws Exception {
        // the proxy points at a receiver that is gone: every commit fails
        AudioApiStub gone = LogPipelineTest.receiver(LogPipelineTest.KEY);
        // Stopping the receiver leaves the proxy port set but closed, so each upload fails to
        // connect.
        gone.stop();
        LogDB db = new LogDB();
        LogModule.INSTANCE.send("playlogv6", "\"386\",\"1001\",\"30\"");
        // Each check flushes so the queued beacon is written to the database; the wait ends once
        // it is stored.
        waitFor(() -> {
            LogModule.INSTANCE.flush();
            return db.fetchBeacon(20).size() == 1;
        });
        // Stopping starts one last commit; the sleep gives it time to fail before the row is
        // checked.
        LogCommitter.INSTANCE.stop();
        Thread.sleep(500);
        assertEquals(1, onWorker(() -> db.fetchBeacon(20)).size());
    }
}
