/*
 * Shows that a log the receiver refuses with 403 is kept in the database and not deleted after the
 * committer's final attempt.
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
public class LogRefusalTest {
    @Test
    public void refusedLogStaysForTheNextPoll() throws Exception {
        // A receiver started with a key other than the app's fails every HMAC check, so it answers
        // 403 to each commit.
        AudioApiStub refusing = LogPipelineTest.receiver("WRONG_KEY_16_BYT");
        LogDB db = new LogDB();
        LogModule.INSTANCE.send("json", "{\"event\":\"refused\"}");
        waitFor(() -> {
            LogModule.INSTANCE.flush();
            return db.fetchLog().size() == 1;
        });
        LogCommitter.INSTANCE.stop();
        // First wait until the receiver has counted a refusal, then leave time for the committer
        // to handle the 403 before the row is checked.
        waitFor(() -> refusing.refusedLogs.get() >= 1);
        Thread.sleep(300);
        assertEquals(1, onWorker(db::fetchLog).size());
    }
}
