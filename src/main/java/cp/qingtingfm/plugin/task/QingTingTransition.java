/*
 * Validates a payload's content and fetches tokens and play URLs over HTTP, reporting each outcome
 * through a listener callback instead of a return value. parseContent decodes the content with
 * Gson and checks ids, then fee, then user fields, stopping at the first failure. Each request
 * builds a path and hands it to the private get, which prefixes baseUrl, requires status 200 and
 * decodes the body. Any other status becomes an ApiException, and its status picks the callback.
 * setBaseUrl must run before any request, or get fails at once with "no base url".
 */
package cp.qingtingfm.plugin.task;

import android.app.Application;
import android.compact.impl.TaskPayload;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import common.plugin.StaticParam;
import common.plugin.task.Content;

import cp.qingtingfm.plugin.bean.Data;
import cp.qingtingfm.plugin.bean.Token;

import fm.qingting.common.android.ContextUtil;
import fm.qingting.log.LogCommitter;
import fm.qingting.qtsdk.SdkLogInitializer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Joins the plug-in to the bundled SDK and to the audio API at StaticParam.BaseUrl. Requests run
 * on the calling thread, so every listener is called before a method returns.
 */
public class QingTingTransition {

    /**
     * One shared instance, so the baseUrl and sdkStarted set through get() are seen by every
     * caller.
     */
    private static final QingTingTransition INSTANCE = new QingTingTransition();

    /**
     * Quality name ("low", "normal", "high", "super") to its play URLs.
     */
    private static final Type URLS = new TypeToken<Map<String, List<String>>>() {
    }.getType();

    /**
     * Read and written only inside the synchronized init, so the log initializer and committer
     * start at most once even with concurrent callers.
     */
    private boolean sdkStarted = false;
    /**
     * A copy taken only when setBaseUrl runs; a later change to StaticParam.BaseUrl is not used
     * until setBaseUrl is called again.
     */
    private String baseUrl;

    public static QingTingTransition get() {
        return INSTANCE;
    }

    /**
     * The SDK's context is set on every call; its log pipeline starts once per process.
     */
    public synchronized void init(Context context) {
        ContextUtil.initApplication((Application) context.getApplicationContext());
        if (!sdkStarted) {
            sdkStarted = true;
            SdkLogInitializer.INSTANCE.initLog(context);
            LogCommitter.INSTANCE.start();
        }
    }

    public void setBaseUrl() {
        baseUrl = StaticParam.BaseUrl;
    }

    /**
     * Calls exactly one listener method. Example: {"channelId":386,"programId":1.5} parses, but
     * positiveId(1.5) gives -1, so onVariableError fires and the fee and user checks are never
     * reached.
     */
    public void parseContent(Context context, TaskPayload payload, OnParseContentListener listener) {
        Content content;
        try {
            content = new Gson().fromJson(payload.content, Content.class);
        } catch (JsonParseException e) {
            content = null;
        }
        // Gson returns null for empty or null content instead of throwing, so this check covers
        // those cases as well as the caught parse error.
        if (content == null) {
            listener.onInputError("content is not a JSON object|" + payload.content);
            return;
        }
        // Gson reads untyped JSON numbers into Object fields as Double, so 386 arrives as 386.0
        // and positiveId converts it.
        int channelId = positiveId(content.channelId);
        // A live request needs no program, so programId is forced to 0 and the check below skips
        // it.
        int programId = content.isRadio ? 0 : positiveId(content.programId);
        // Example: {"channelId":386} without isRadio gives programId -1 and fails here;
        // {"channelId":-1,"isRadio":true} fails on channelId alone.
        if (channelId <= 0 || (!content.isRadio && programId <= 0)) {
            listener.onVariableError("channelId|" + content.channelId + "|programId|" + content.programId);
            return;
        }
        // A missing fee counts as free, but a present non-boolean such as the string "yes" is
        // rejected rather than read as false.
        if (content.fee != null && !(content.fee instanceof Boolean)) {
            listener.onFeeVariableError("fee|" + content.fee);
            return;
        }
        // Boolean.TRUE.equals(null) is false, so only an explicit true takes the paid path and
        // needs uin and utk.
        if (Boolean.TRUE.equals(content.fee)) {
            if (TextUtils.isEmpty(content.uin) || TextUtils.isEmpty(content.utk)) {
                listener.onUsrVariableError("uin and utk are needed for paid content");
                return;
            }
            listener.onSuccessWithUsrToken(channelId, programId, content.uin, content.utk);
        } else {
            listener.onSuccessWithoutUsrToken(channelId, programId, content.isRadio);
        }
    }

    /**
     * @return the id when value is a whole number from 1 to Integer.MAX_VALUE, else -1
     */
    private static int positiveId(Object value) {
        // Strings, booleans and null fall through to -1. The upper bound keeps the int cast from
        // clamping, and the rint comparison rejects fractions: 1.5 differs from rint(1.5), which
        // is 2.0, while 1002.0 equals its rint and returns 1002.
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d >= 1 && d <= Integer.MAX_VALUE && d == Math.rint(d)) {
                return (int) d;
            }
        }
        return -1;
    }

    /**
     * uin and utk go URL-encoded into the query string. A transport error, bad JSON, an empty
     * body, a non-zero code or missing data all end in onFailure, so onSuccess only gets non-null
     * data.
     */
    public void requestToken(Context context, String uin, String utk, OnTokenListener listener) {
        Token token;
        try {
            // ApiException for a non-200 status is an IOException too, so it is caught here along
            // with connection and base URL failures, without any status check.
            token = get("/auth/token?uin=" + encode(uin) + "&utk=" + encode(utk), Token.class);
        } catch (IOException | JsonParseException e) {
            listener.onFailure(String.valueOf(e));
            return;
        }
        if (token != null && token.code == 0 && token.data != null) {
            listener.onSuccess(token.data);
        } else {
            // -1 marks a null token, which is what an empty 200 body decodes to.
            listener.onFailure("token refused|" + (token == null ? -1 : token.code));
        }
    }

    public void requestPlayUrlWithoutUsrtoken(int channelId, int programId, OnReceiveUrlWithoutUsrListener listener) {
        requestUrlsWithoutUsrtoken("/channels/" + channelId + "/programs/" + programId + "/urls", listener);
    }

    /**
     * Live paths carry no program id; both forms share the response handling below.
     */
    public void requestRadioUrlWithoutUsrtoken(int channelId, OnReceiveUrlWithoutUsrListener listener) {
        requestUrlsWithoutUsrtoken("/channels/" + channelId + "/live/urls", listener);
    }

    /**
     * Only a 402 is told apart. Every other HTTP, transport or JSON failure goes to onFailure. A
     * missing quality becomes an empty list, and an all-empty result still reaches onSuccess here.
     */
    private void requestUrlsWithoutUsrtoken(String path, OnReceiveUrlWithoutUsrListener listener) {
        Map<String, List<String>> urls;
        try {
            urls = get(path, URLS);
        } catch (ApiException e) {
            if (e.status == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                listener.onNeedPurchase();
            } else {
                listener.onFailure(e.getMessage());
            }
            return;
        } catch (IOException | JsonParseException e) {
            listener.onFailure(String.valueOf(e));
            return;
        }
        listener.onSuccess(list(urls, "low"), list(urls, "normal"), list(urls, "high"), list(urls, "super"));
    }

    /**
     * The context parameter is not read. The access token from the Data that requestToken delivers
     * goes URL-encoded into the query string.
     */
    public void requestPlayUrlWithUsrtoken(Context context, int channelId, int programId, Data data, OnReceiveUrlWithUsrListener listener) {
        Map<String, List<String>> urls;
        try {
            urls = get("/channels/" + channelId + "/programs/" + programId + "/urls?access_token=" + encode(data.access_token), URLS);
        } catch (ApiException e) {
            // Each non-200 status has its own callback: 402 purchase, 401 login, 403 permission,
            // 410 cancel, and any other status exception.
            switch (e.status) {
                case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                    listener.onNeedPurchase();
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    listener.onFailureWithLogin(e.getMessage());
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    listener.onFailureWhileCheckPermission(e.getMessage());
                    break;
                case HttpURLConnection.HTTP_GONE:
                    listener.onFailureWithCancel(e.getMessage());
                    break;
                default:
                    listener.onFailureWithException(e.getMessage());
            }
            return;
        } catch (IOException | JsonParseException e) {
            listener.onFailureWithException(String.valueOf(e));
            return;
        }
        List<String> low = list(urls, "low");
        List<String> normal = list(urls, "normal");
        List<String> high = list(urls, "high");
        List<String> sup = list(urls, "super");
        // An empty body decodes to a null map, which list() turns into four empty lists, so that
        // case also lands here.
        if (low.isEmpty() && normal.isEmpty() && high.isEmpty() && sup.isEmpty()) {
            listener.onFailureWithEmptyResult("no play url|" + channelId + "|" + programId);
        } else {
            listener.onSuccess(low, normal, high, sup);
        }
    }

    /**
     * Never returns null: a null map or a missing key gives a new empty list, so callers can call
     * isEmpty directly. Otherwise it returns the map's own list.
     */
    private static List<String> list(Map<String, List<String>> urls, String definition) {
        List<String> list = urls == null ? null : urls.get(definition);
        return list == null ? new ArrayList<String>() : list;
    }

    /**
     * URLEncoder.encode(String, String) declares UnsupportedEncodingException, an IOException,
     * which is why this method throws IOException; form encoding also turns spaces into +.
     */
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Any answer but 200 is thrown as an {@link ApiException} with its status.
     */
    private <T> T get(String path, Type type) throws IOException {
        if (TextUtils.isEmpty(baseUrl)) {
            throw new IOException("no base url");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // 5 s to connect and 10 s to read; a timeout is an IOException and reaches each caller's
        // IOException branch.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try {
            // getResponseCode sends the request, so a refused connection throws here, before any
            // status is known.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Thrown inside the try so that finally still disconnects. Callers must catch
                // ApiException before IOException to read its status.
                throw new ApiException(status);
            }
            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
                // An empty body yields null rather than an exception, and each caller checks for
                // it.
                return new Gson().fromJson(reader, type);
            }
        } finally {
            // Runs on success and on every throw, so no connection is left open.
            conn.disconnect();
        }
    }

    /**
     * Extending IOException lets get declare a single checked exception, and a plain IOException
     * handler, as in requestToken, still catches it.
     */
    private static class ApiException extends IOException {
        final int status;

        ApiException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }
}
