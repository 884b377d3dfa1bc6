/*
 * Shows that sendAggressively posts a log at once, with no poll or flush needed, and stores
 * nothing when delivery succeeds. When the receiver refuses, the log falls back into the database.
 * The receiver's records show the body text format and the header type each log type name is sent
 * with.
 */
package fm.qingting.log;

import static fm.qingting.log.TestThreads.onWorker;
import static fm.qingting.log.TestThreads.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import qtstub.AudioApiStub;

/**
 * In a JVM of its own: the log pipeline outlives a test, so what one test leaves must meet no other.
 */
@RunWith(RobolectricTestRunner.class)
public class LogSendAggressivelyTest {
    private final LogDB db = new LogDB();

    @Test
    public void sendAggressivelyCommitsAtOnceAndQueuesWhenRefused() throws Exception {
        AudioApiStub receiver = LogPipelineTest.receiver(LogPipelineTest.KEY);
        LogModule.INSTANCE.sendAggressively("csv", "\"386\",\"start\"");
        // Each log is awaited before the next is sent, so their order in receiver.logs is known.
        waitFor(() -> receiver.logs.size() == 1);
        LogModule.INSTANCE.sendAggressively("json", "[1]");
        waitFor(() -> receiver.logs.size() == 2);
        // The body reads "type=<name>&content=<text>" plus a newline, and the type header is "1"
        // for csv and "2" for json.
        assertEquals("type=csv&content=\"386\",\"start\"\n|1", receiver.logs.get(0).text + "|" + receiver.logs.get(0).logType);
        assertEquals("type=json&content=[1]\n|2", receiver.logs.get(1).text + "|" + receiver.logs.get(1).logType);
        // The flush is awaited before the check, so an empty table means a delivered log was never
        // queued.
        LogModule.INSTANCE.flush();
        assertTrue(onWorker(db::fetchLog).isEmpty());

        // A new receiver re-points the proxy at itself and refuses every log.
        AudioApiStub refusing = LogPipelineTest.receiver("WRONG_KEY_16_BYT");
        LogModule.INSTANCE.sendAggressively("csv", "\"386\",\"stop\"");
        waitFor(() -> refusing.refusedLogs.get() >= 1);
        // After the refusal the log reaches the database only through a flush, stored with the csv
        // type "1".
        waitFor(() -> {
            LogModule.INSTANCE.flush();
            return db.fetchLog().size() == 1;
        });
        assertEquals("1", onWorker(db::fetchLog).get(0).getType());
    }
}
