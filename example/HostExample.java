/*
 * The start: plays the host app. It starts the audio API stand-in and log receiver (stubs/), lets
 * Robolectric boot the plug-in (MainApp.onCreate starts the bundled SDK), registers the host's
 * provider for each payload's auth and sends each payload of the file named by -Dpayloads to
 * PluginIntentService as the host does, printing every result that reaches the host.
 *   mvn -q test -Dtest=HostExample -Dpayloads=example/payloads.json
 */
import android.compact.impl.TaskPayload;

import com.google.gson.Gson;
import cp.qingtingfm.plugin.Host;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import qtstub.AudioApiStub;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void sendPayloads() throws Exception {
        AudioApiStub stub = new AudioApiStub("stubs/catalogue.json", "LOG_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8));
        int port = stub.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        TaskPayload[] payloads;
        try (Reader reader = new FileReader(System.getProperty("payloads", "example/payloads.json"), StandardCharsets.UTF_8)) {
            payloads = new Gson().fromJson(reader, TaskPayload[].class);
        }
        for (TaskPayload payload : payloads) {
            Host.register(payload.auth);
            Host.start(Host.intent(payload, "http://127.0.0.1:" + port));
            for (TaskPayload result : Host.RESULTS) {
                System.out.println(result.identify + " state=" + result.state + " ex=" + result.ex);
            }
        }
        stub.stop();
    }
}
