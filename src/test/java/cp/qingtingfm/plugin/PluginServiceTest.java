/*
 * Runs the plug-in service end to end against a local audio API stub, one payload per run, and
 * checks the state and ex JSON that reach the host. The stub is created once and kept in static
 * fields for all tests, while the host provider is registered again before each test. Each run
 * must produce exactly one result, which it removes. Cases cover success per quality, purchase,
 * queries, unsupported types, intents that reach no host, and the error states of content parsing
 * and of requests.
 */
package cp.qingtingfm.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.compact.impl.TaskPayload;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import common.plugin.Constants;
import common.plugin.StaticParam;
import common.plugin.TaskPayloadState;
import cp.qingtingfm.plugin.bean.Data;
import cp.qingtingfm.plugin.task.OnReceiveUrlWithUsrListener;
import cp.qingtingfm.plugin.task.QingTingTransition;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import qtstub.AudioApiStub;

@RunWith(RobolectricTestRunner.class)
public class PluginServiceTest {
    /**
     * Used both to register the provider and as each payload's auth; the test that sends a null
     * auth expects no result.
     */
    private static final String AUTH = "host.test.auth";
    private static AudioApiStub stub;
    private static String baseUrl;

    @Before
    public void startStubAndHost() throws Exception {
        // JUnit makes a new instance per test, so this null check on a static field keeps one stub
        // for the whole class, and the port that start returns goes into baseUrl.
        if (stub == null) {
            stub = new AudioApiStub("stubs/catalogue.json", "LOG_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8));
            baseUrl = "http://127.0.0.1:" + stub.start(0);
        }
        // Robolectric sets up a fresh application for each test, so the provider is installed
        // again each time; this also clears RESULTS.
        Host.register(AUTH);
    }

    private static TaskPayload run(String type, String content) {
        return run(type, content, baseUrl);
    }

    /**
     * Exactly one result must come back. Removing it leaves RESULTS empty for the next run in the
     * same test, and a positive timestamp shows the plug-in set it.
     */
    private static TaskPayload run(String type, String content, String url) {
        Host.start(Host.intent(Host.payload(AUTH, type, content), url));
        assertEquals(1, Host.RESULTS.size());
        TaskPayload result = Host.RESULTS.remove(0);
        assertEquals("task-" + type, result.identify);
        assertTrue(result.timestamp > 0);
        return result;
    }

    /**
     * A missing or non-JSON ex fails here before any field-level check; the returned object lets
     * callers check further keys.
     */
    private static JsonObject ex(TaskPayload result, TaskPayloadState state) {
        assertEquals(state.code(), result.state);
        JsonObject ex = JsonParser.parseString(result.ex).getAsJsonObject();
        assertEquals("1.0_1", ex.get("ver").getAsString());
        return ex;
    }

    private static void assertState(int state, TaskPayload result) {
        assertEquals(state, result.state);
    }

    @Test
    public void freeProgramGivesItsUrlsPerQuality() {
        // Expected ability 1 equals PluginAbility.CAN_QUERY_PLAY_URL, the only ability flag
        // defined.
        JsonObject ex = ex(run("submit", "{\"channelId\":386,\"programId\":1002}"), TaskPayloadState.SUCCESS);
        assertEquals("[]", ex.get("lowDefList").toString());
        assertEquals("[\"http://media.example/audio/386/1002/48k.m4a\"]", ex.get("normalDefList").toString());
        assertEquals("[\"normal\",\"high\"]", ex.get("definitionList").toString());
        assertEquals(1, ex.get("ability").getAsInt());
        // an unknown type is handled as submit
        ex = ex(run("other", "{\"channelId\":386,\"programId\":1001,\"fee\":false}"), TaskPayloadState.SUCCESS);
        assertEquals("[\"http://media.example/audio/386/1001/128k.m4a\"]", ex.get("superDefList").toString());
    }

    @Test
    public void liveChannelGivesFourListsInOrder() {
        // isRadio without programId is valid content, because parseContent forces programId to 0
        // instead of rejecting it.
        JsonObject ex = ex(run("submit", "{\"channelId\":4915,\"isRadio\":true}"), TaskPayloadState.SUCCESS);
        assertEquals("[\"low\",\"normal\",\"high\",\"super\"]", ex.get("definitionList").toString());
        // The key is spelled hightDefList, as the Ex field is.
        assertEquals("[\"http://media.example/live/4915/64k.m3u8\"]", ex.get("hightDefList").toString());
        assertEquals(1, ex.get("ability").getAsInt());
    }

    @Test
    public void paidProgramNeedsPurchaseUntilBought() {
        // fee true with uin and utk passes parseContent's paid path. The same payload is sent
        // before and after the purchase is recorded on the stub.
        String paid = "{\"channelId\":386,\"programId\":1003,\"fee\":true,\"uin\":\"u1\",\"utk\":\"k1\"}";
        ex(run("submit", paid), TaskPayloadState.CURRENT_USR_NEED_PURCHASE);
        // without a user the API asks for the purchase too
        ex(run("submit", "{\"channelId\":386,\"programId\":1003}"), TaskPayloadState.CURRENT_USR_NEED_PURCHASE);
        stub.recordPurchase("u1", 1003);
        JsonObject ex = ex(run("submit", paid), TaskPayloadState.SUCCESS);
        assertEquals("[\"low\",\"high\"]", ex.get("definitionList").toString());
    }

    @Test
    public void queryAnswersAbilityAndPlayUrls() {
        // An ability query is expected to set ability and leave definitionList out of ex.
        JsonObject ex = ex(run("query", "{\"query\":\"ability\"}"), TaskPayloadState.SUCCESS);
        assertEquals(1, ex.get("ability").getAsInt());
        assertEquals(null, ex.get("definitionList"));
        ex = ex(run("query", "{\"query\":\"playurls\",\"channelId\":386,\"programId\":1001}"), TaskPayloadState.SUCCESS);
        assertEquals(4, ex.getAsJsonArray("definitionList").size());
    }

    @Test
    public void changeAndUnknownQueryAreNotSupported() {
        // A change type, an unknown query value and unparsable content all give
        // TARGET_PLUGIN_NOT_SUPPORT; PluginQuery.parse returns null for lyrics.
        ex(run("change", "{\"channelId\":386,\"programId\":1001}"), TaskPayloadState.TARGET_PLUGIN_NOT_SUPPORT);
        ex(run("query", "{\"query\":\"lyrics\"}"), TaskPayloadState.TARGET_PLUGIN_NOT_SUPPORT);
        ex(run("query", "not json"), TaskPayloadState.TARGET_PLUGIN_NOT_SUPPORT);
    }

    @Test
    public void callbackAndBadIntentsReachNoHost() {
        Host.start(Host.intent(Host.payload(AUTH, "callback", "{}"), baseUrl));
        // new Intent copies the intent, then replaceExtras(null) drops every extra, including
        // baseurl and enableLogcat.
        Host.start(new Intent(Host.intent(null, baseUrl)).replaceExtras((android.os.Bundle) null));
        Host.start(Host.intent(null, baseUrl));
        TaskPayload noAuth = Host.payload(null, "submit", "{\"channelId\":386,\"programId\":1001}");
        Host.start(Host.intent(noAuth, baseUrl));
        // Checked once at the end, so a result from any of the four intents fails the test.
        assertTrue(Host.RESULTS.isEmpty());
    }

    @Test
    public void contentErrorsHaveTheirOwnStates() {
        // "[386]" makes Gson throw and empty content decodes to null; both reach onInputError.
        assertState(Constants.QT_INPUT_CONTENT_ERR, run("submit", "[386]"));
        assertState(Constants.QT_INPUT_CONTENT_ERR, run("submit", ""));
        // Without isRadio a missing programId gives positiveId(null), which is -1.
        assertState(Constants.QT_VAR_IDS_ERR, run("submit", "{\"channelId\":386}"));
        assertState(Constants.QT_VAR_IDS_ERR, run("submit", "{\"channelId\":-1,\"isRadio\":true}"));
        // 1.5 is not a whole number, so positiveId rejects it.
        assertState(Constants.QT_VAR_IDS_ERR, run("submit", "{\"channelId\":386,\"programId\":1.5}"));
        // A string fee fails the Boolean check before uin or utk are looked at.
        assertState(Constants.QT_VAR_FEE_ERR, run("submit", "{\"channelId\":386,\"programId\":1003,\"fee\":\"yes\"}"));
        // Paid content with utk missing reaches onUsrVariableError.
        assertState(Constants.QT_VAR_USR_ERR, run("submit", "{\"channelId\":386,\"programId\":1003,\"fee\":true,\"uin\":\"u1\"}"));
    }

    @Test
    public void requestFailuresHaveTheirOwnStates() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so requests to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String user = ",\"fee\":true,\"uin\":\"u2\",\"utk\":\"k2\"}";
        // Against the closed port the request cannot connect, and the expected state is the token
        // error.
        assertState(Constants.QT_VAR_TOKEN_ERR, run("submit", "{\"channelId\":386,\"programId\":1001" + user,
                "http://127.0.0.1:" + closedPort));
        // An unknown program and a live request on this channel share one state, since
        // requestUrlsWithoutUsrtoken sends every failure except a 402 to onFailure.
        assertState(Constants.QT_SDK_WITHOUT_USR_CALLBACK_FAILURE, run("submit", "{\"channelId\":386,\"programId\":9}"));
        assertState(Constants.QT_SDK_WITHOUT_USR_CALLBACK_FAILURE, run("submit", "{\"channelId\":386,\"isRadio\":true}"));
        assertState(Constants.QT_SDK_CHECK_PRMISSION_CALLBACK_FAILURE, run("submit", "{\"channelId\":386,\"programId\":1004" + user));
        assertState(Constants.QT_SDK_WITH_EMPTY_RESULT_CALLBACK_FAILURE, run("submit", "{\"channelId\":386,\"programId\":1005" + user));
        assertState(Constants.QT_SDK_WITH_EXCEPTION_CALLBACK_FAILURE, run("submit", "{\"channelId\":386,\"programId\":9" + user));
        // The same user and program that succeed before the withdrawal are expected to give the
        // cancel state afterwards.
        stub.withdraw("u2");
        assertState(Constants.QT_SDK_WITH_CANCEL_CALLBACK_FAILURE, run("submit", "{\"channelId\":386,\"programId\":1001" + user));
    }

    @Test
    public void unknownTokenFailsWithLogin() {
        // Calls QingTingTransition directly, without the service, recording each callback so that
        // both which one fires and how many times are checked.
        List<String> calls = new ArrayList<>();
        Data data = new Data();
        data.access_token = "never-issued";
        // The order matters: setBaseUrl copies StaticParam.BaseUrl, so StaticParam has to be
        // updated first.
        StaticParam.updateBaseUrlIfNeed(baseUrl);
        QingTingTransition.get().setBaseUrl();
        // context is null because requestPlayUrlWithUsrtoken never reads it.
        QingTingTransition.get().requestPlayUrlWithUsrtoken(null, 386, 1001, data, new OnReceiveUrlWithUsrListener() {
            public void onSuccess(List<String> l, List<String> n, List<String> h, List<String> s) { calls.add("success"); }
            public void onNeedPurchase() { calls.add("purchase"); }
            public void onFailureWithCancel(String err) { calls.add("cancel"); }
            public void onFailureWithLogin(String err) { calls.add("login"); }
            public void onFailureWithEmptyResult(String err) { calls.add("empty"); }
            public void onFailureWithException(String err) { calls.add("exception"); }
            public void onFailureWhileCheckPermission(String err) { calls.add("permission"); }
        });
        // An access token that was never issued must give exactly one callback,
        // onFailureWithLogin, which the method calls on HTTP 401.
        assertEquals("[login]", calls.toString());
    }
}
