package fm.qingting.log;

import static fm.qingting.log.TestThreads.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import qtstub.AudioApiStub;

/**
 * The log pipeline that MainApp starts, against the stand-in log receiver; the SDK's fixed log URLs
 * reach it through the JVM's HTTP proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LogPipelineTest {
    static final String KEY = "LOG_KEY_16_BYTES";
    private final LogDB db = new LogDB();

    static AudioApiStub receiver(String key) throws Exception {
        AudioApiStub receiver = new AudioApiStub("stubs/catalogue.json", key.getBytes(StandardCharsets.UTF_8));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(receiver.start(0)));
        return receiver;
    }

    @Test
    public void sentLogsAreStoredCommittedAndDeleted() throws Exception {
        AudioApiStub receiver = receiver(KEY);
        LogModule.INSTANCE.send("json", "{\"event\":\"play\"}");
        LogModule.INSTANCE.send("playlogv6", () -> "\"386\",\"1001\",\"30\"");
        // each log is in the database, or already committed by the first poll
        waitFor(() -> {
            LogModule.INSTANCE.flush();
            return db.fetchLog().size() + receiver.logs.size() == 2
                    && db.fetchBeacon(20).size() + receiver.beacons.size() == 1;
        });
        // stopping wakes both committer threads for one last commit
        LogCommitter.INSTANCE.stop();
        waitFor(() -> receiver.logs.size() == 2 && receiver.beacons.size() == 1
                && db.fetchLog().isEmpty() && db.fetchBeacon(20).isEmpty());
        HashSet<String> texts = new HashSet<>();
        for (AudioApiStub.ReceivedLog log : receiver.logs) {
            texts.add(log.text);
            assertTrue(!log.deviceId.isEmpty());
        }
        assertEquals(new HashSet<>(List.of("type=json&content={\"event\":\"play\"}\n",
                "type=playlogv6&content=\"386\",\"1001\",\"30\"\n")), texts);
        assertEquals("playlogv6:\"386\",\"1001\",\"30\";", receiver.beacons.get(0));
    }
}
