/*
 * Handles a plugin task by dispatching on payload.type and reporting back by mutating the same
 * TaskPayload, setting its state code, a JSON ex string and a timestamp, then passing it to the
 * TaskCallback. A "submit" payload, or one of any unrecognised type, goes through
 * QingTingTransition: the base URL is set, the content is parsed, and then URLs are requested
 * either anonymously (radio or program) or after first obtaining a token from the user's
 * credentials. A "query" payload either reports the plugin's ability, reroutes to submit for play
 * URLs, or reports unsupported; "change" always reports unsupported; "callback" reports nothing.
 * Results arrive asynchronously through the listener interfaces, and each terminal branch calls
 * onResult only when the callback is non-null.
 */
package cp.qingtingfm.plugin.task;

import android.compact.impl.TaskCallback;
import android.compact.impl.TaskImpl;
import android.compact.impl.TaskPayload;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import common.plugin.AndroidUtil;
import common.plugin.Constants;
import common.plugin.LogUtil;
import common.plugin.PluginAbility;
import common.plugin.PluginQuery;
import common.plugin.TaskPayloadState;
import common.plugin.VideoDefinition;
import common.plugin.task.Content;
import common.plugin.task.Ex;

import cp.qingtingfm.plugin.PluginIntentService;
import cp.qingtingfm.plugin.bean.Data;

import java.util.ArrayList;
import java.util.List;

public class PluginTask implements TaskImpl {

    /**
     * Reuses the service's tag so log lines from the service and this task share one filter.
     */
    public static final String TAG = PluginIntentService.TAG;


    /**
     * Entry point: validates inputs, then routes by payload.type; the checks are written as
     * "submit".equals(payload.type), so a null type does not throw and falls to the default submit
     * branch.
     */
    @Override
    public void run(Context context, TaskPayload payload, TaskCallback listener) {

        // A null payload cannot carry a result, so it returns without notifying anyone; a null
        // context or identify is instead reported as QT_INPUT_ERR through the listener.
        if (context == null || payload == null || payload.identify == null) {
            Log.d(TAG, "Exception|input null params");

            if (payload == null) {
                return;
            }

            // Every reported result fills the same three fields: a state code, ex as the JSON form
            // of an Ex (empty on errors), and the current time in milliseconds.
            payload.state = Constants.QT_INPUT_ERR;
            payload.ex = AndroidUtil.toJson(Ex.EMPTY());
            payload.timestamp = System.currentTimeMillis();

            if (listener != null) {
                listener.onResult(payload);
            }

            return;
        }

        // Only "submit", "callback", "change" and "query" have their own branches; any other value
        // is handled as submit.
        if ("submit".equals(payload.type)) {

            submit(context, payload, listener);

        } else if ("callback".equals(payload.type)) {

            // The callback type produces no result, so the listener is never invoked for it.
            callback(context, payload);

        } else if ("change".equals(payload.type)) {

            change(context, payload, listener);

        } else if ("query".equals(payload.type)) {

            query(context, payload, listener);

        } else {
            //默认使用submit来处理
            submit(context, payload, listener);
        }

    }

    /**
     * Sets the base URL before parsing on every submit, so it is in place before any request below
     * is issued; parse errors each map to their own state code, while the two success branches
     * continue asynchronously to the URL requests.
     */
    private void submit(final Context context, final TaskPayload payload, final TaskCallback callback) {

        QingTingTransition.get().setBaseUrl();

        // The anonymous listener captures payload and callback, so the final result is written
        // into the caller's own payload object whenever parsing completes.
        QingTingTransition.get().parseContent(context, payload, new OnParseContentListener() {
            @Override
            public void onInputError(String err) {
                Log.d(TAG, "parseContent|onInputError|" + err);
                LogUtil.d(TAG, "parseContent|onInputError|" + err);

                // A content error is reported as QT_INPUT_CONTENT_ERR, distinct from the
                // QT_INPUT_ERR that run uses for null inputs.
                payload.state = Constants.QT_INPUT_CONTENT_ERR;
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }

            // The three variable errors differ only in the state code they report: ids, fee and
            // user problems map to QT_VAR_IDS_ERR, QT_VAR_FEE_ERR and QT_VAR_USR_ERR respectively.
            @Override
            public void onVariableError(String err) {
                Log.d(TAG, "parseContent|onVariableError|" + err);
                LogUtil.d(TAG, "parseContent|onVariableError|" + err);

                payload.state = Constants.QT_VAR_IDS_ERR;
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }

            @Override
            public void onFeeVariableError(String err) {
                Log.d(TAG, "parseContent|onFeeVariableError|" + err);
                LogUtil.d(TAG, "parseContent|onFeeVariableError|" + err);

                payload.state = Constants.QT_VAR_FEE_ERR;
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }

            @Override
            public void onUsrVariableError(String err) {
                Log.d(TAG, "parseContent|onUsrVariableError|" + err);
                LogUtil.d(TAG, "parseContent|onUsrVariableError|" + err);

                payload.state = Constants.QT_VAR_USR_ERR;
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }

            // No user credentials: isRadio decides between a channel-only radio request and a
            // program request.
            @Override
            public void onSuccessWithoutUsrToken(int channelId, int programId, boolean isRadio) {

                requestPlayUrlWithoutUsrtoken(channelId, programId, isRadio, context, payload, callback);

            }

            // With credentials the flow takes two steps: a token is fetched from uin and utk
            // first, and only on success is the play URL requested; the ids are final so the inner
            // listener can use them.
            @Override
            public void onSuccessWithUsrToken(final int channelId, final int programId, final String uin, final String utk) {

                QingTingTransition.get().requestToken(context, uin, utk, new OnTokenListener() {
                    @Override
                    public void onSuccess(Data data) {
                        Log.d(TAG, "requestToken|onSuccess|");
                        LogUtil.d(TAG, "requestToken|onSuccess|");

                        // The Data record from the token response is passed unchanged into the
                        // user-token URL request.
                        requestPlayUrlWithUsrtoken(data, context, channelId, programId, payload, callback);

                    }

                    @Override
                    public void onFailure(String err) {
                        Log.d(TAG, "requestToken|onFailure|" + err);
                        LogUtil.d(TAG, "requestToken|onFailure|" + err);

                        // A token failure ends the flow with QT_VAR_TOKEN_ERR; no play-URL request
                        // is made.
                        payload.state = Constants.QT_VAR_TOKEN_ERR;
                        payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                        payload.timestamp = System.currentTimeMillis();

                        if (callback != null) {
                            callback.onResult(payload);
                        }
                    }
                });

            }
        });

    }


    /**
     * Requests play URLs using the fetched token and translates each of the listener's seven
     * outcomes into a state code on the payload.
     */
    private void requestPlayUrlWithUsrtoken(Data data, Context context, final int channelId, final int programId, final TaskPayload payload, final TaskCallback callback) {
        QingTingTransition.get().requestPlayUrlWithUsrtoken(context, channelId, programId, data, new OnReceiveUrlWithUsrListener() {
            @Override
            public void onSuccess(List<String> lurls, List<String> nurls, List<String> hurls, List<String> surls) {
                Log.d(TAG, "requestPlayUrlWithUsrtoken|onSuccess|");
                LogUtil.d(TAG, "requestPlayUrlWithUsrtoken|onSuccess|low|" + lurls.size() + "|normal|" + nurls.size() + "|high|" + hurls.size() + "|super|" + surls.size());

                // Success is set before the Ex is built; ex and timestamp are then filled in below
                // before onResult.
                payload.state = TaskPayloadState.SUCCESS.code();

                // Collects the description of each tier that has at least one URL, in low, normal,
                // high, super order; for example, with low empty, normal holding two URLs, high
                // one and super empty, it becomes [normal desc, high desc].
                ArrayList<String> definitionList = new ArrayList<String>();

                Ex ex = new Ex();

                if (lurls != null && lurls.size() > 0) {
                    ex.setLowDefList(lurls);
                    definitionList.add(VideoDefinition.DEFINITION_LOW.desc());
                } else {
                    // An empty or null tier is replaced with a fresh empty list, so each of the
                    // four tier lists in ex is always set to a list.
                    ex.setLowDefList(new ArrayList<String>());
                }
                if (nurls != null && nurls.size() > 0) {
                    ex.setNormalDefList(nurls);
                    definitionList.add(VideoDefinition.DEFINITION_NORMAL.desc());
                } else {
                    ex.setNormalDefList(new ArrayList<String>());
                }
                if (hurls != null && hurls.size() > 0) {
                    ex.setHightDefList(hurls);
                    definitionList.add(VideoDefinition.DEFINITION_HIGH.desc());
                } else {
                    ex.setHightDefList(new ArrayList<String>());
                }
                if (surls != null && surls.size() > 0) {
                    ex.setSuperDefList(surls);
                    definitionList.add(VideoDefinition.DEFINITION_SUPER.desc());
                } else {
                    ex.setSuperDefList(new ArrayList<String>());
                }

                // The definition list tells the receiver which tiers are available without
                // inspecting each URL list.
                ex.setDefinitionList(definitionList);

                // Advertises the same CAN_QUERY_PLAY_URL ability that the query branch reports.
                ex.setAbility(PluginAbility.format(PluginAbility.CAN_QUERY_PLAY_URL));

                // Serialised only after every setter has run, so the JSON reflects the complete
                // Ex.
                payload.ex = AndroidUtil.toJson(ex);
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }

            @Override
            public void onNeedPurchase() {
                Log.d(TAG, "requestPlayUrlWithUsrtoken|onNeedPurchas|");
                LogUtil.d(TAG, "requestPlayUrlWithUsrtoken|onNeedPurchas|");

                // A paid item the current user has not bought is reported as
                // CURRENT_USR_NEED_PURCHASE rather than as a failure.
                payload.state = TaskPayloadState.CURRENT_USR_NEED_PURCHASE.code();
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }

            @Override
            public void onFailureWithCancel(String err) {
                Log.d(TAG, "requestPlayUrlWithUsrtoken|onFailureWithCancel|" + err);
                LogUtil.d(TAG, "requestPlayUrlWithUsrtoken|onFailureWithCancel|" + err);

                // Each of the five failure callbacks maps to its own QT_SDK_* code with an empty
                // Ex, so the caller can tell cancel, login, empty-result, exception and permission
                // failures apart.
                payload.state = Constants.QT_SDK_WITH_CANCEL_CALLBACK_FAILURE;
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }

            @Override
            public void onFailureWithLogin(String err) {
                Log.d(TAG, "requestPlayUrlWithUsrtoken|onFailureWithLogin|" + err);
                LogUtil.d(TAG, "requestPlayUrlWithUsrtoken|onFailureWithLogin|" + err);

                // Login failure gets QT_SDK_WITH_LOGIN_CALLBACK_FAILURE.
                payload.state = Constants.QT_SDK_WITH_LOGIN_CALLBACK_FAILURE;
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }

            @Override
            public void onFailureWithEmptyResult(String err) {
                Log.d(TAG, "requestPlayUrlWithUsrtoken|onFailureWithEmptyResult|" + err);
                LogUtil.d(TAG, "requestPlayUrlWithUsrtoken|onFailureWithEmptyResult|" + err);

                // The service answered but gave no usable result.
                payload.state = Constants.QT_SDK_WITH_EMPTY_RESULT_CALLBACK_FAILURE;
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }

            @Override
            public void onFailureWithException(String err) {
                Log.d(TAG, "requestPlayUrlWithUsrtoken|onFailureWithException|" + err);
                LogUtil.d(TAG, "requestPlayUrlWithUsrtoken|onFailureWithException|" + err);

                // An exception raised during the request is reported with its own code.
                payload.state = Constants.QT_SDK_WITH_EXCEPTION_CALLBACK_FAILURE;
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }

            @Override
            public void onFailureWhileCheckPermission(String err) {
                Log.d(TAG, "requestPlayUrlWithUsrtoken|onFailureWhileCheckPrmission|" + err);
                LogUtil.d(TAG, "requestPlayUrlWithUsrtoken|onFailureWhileCheckPrmission|" + err);

                // Permission-check failure reports QT_SDK_CHECK_PRMISSION_CALLBACK_FAILURE; the
                // constant's spelling must match its declaration.
                payload.state = Constants.QT_SDK_CHECK_PRMISSION_CALLBACK_FAILURE;
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }
        });
    }

    /**
     * Routes the anonymous request; context is accepted but not used on this path.
     */
    private void requestPlayUrlWithoutUsrtoken(int channelId, int programId, boolean isRadio, Context context, final TaskPayload payload, final TaskCallback callback) {

        if (isRadio) {

            // Radio playback needs only the channel, so programId is dropped here.
            requestRadioUrl(channelId, payload, callback);//播放电台

        } else {

            requestPlayUrl(channelId, programId, payload, callback);//播放节目

        }

    }

    /**
     * 播放电台
     */
    private void requestRadioUrl(int channelId, final TaskPayload payload, final TaskCallback callback) {
        // Plays a radio channel without user credentials; only channelId is sent, and the result
        // is translated into the payload just as in the user-token path.
        QingTingTransition.get().requestRadioUrlWithoutUsrtoken(channelId, new OnReceiveUrlWithoutUsrListener() {
            @Override
            public void onSuccess(List<String> lurls, List<String> nurls, List<String> hurls, List<String> surls) {
                Log.d(TAG, "requestRadioUrl|onSuccess|");
                LogUtil.d(TAG, "requestRadioUrl|onSuccess|low|" + lurls.size() + "|normal|" + nurls.size() + "|high|" + hurls.size() + "|super|" + surls.size());

                payload.state = TaskPayloadState.SUCCESS.code();

                ArrayList<String> definitionList = new ArrayList<String>();

                Ex ex = new Ex();

                // Same tier handling as the user-token path: non-empty lists are kept and their
                // descriptions added in order, empty ones become new empty lists.
                if (lurls != null && lurls.size() > 0) {
                    ex.setLowDefList(lurls);
                    definitionList.add(VideoDefinition.DEFINITION_LOW.desc());
                } else {
                    ex.setLowDefList(new ArrayList<String>());
                }
                if (nurls != null && nurls.size() > 0) {
                    ex.setNormalDefList(nurls);
                    definitionList.add(VideoDefinition.DEFINITION_NORMAL.desc());
                } else {
                    ex.setNormalDefList(new ArrayList<String>());
                }
                if (hurls != null && hurls.size() > 0) {
                    ex.setHightDefList(hurls);
                    definitionList.add(VideoDefinition.DEFINITION_HIGH.desc());
                } else {
                    ex.setHightDefList(new ArrayList<String>());
                }
                if (surls != null && surls.size() > 0) {
                    ex.setSuperDefList(surls);
                    definitionList.add(VideoDefinition.DEFINITION_SUPER.desc());
                } else {
                    ex.setSuperDefList(new ArrayList<String>());
                }

                ex.setDefinitionList(definitionList);

                // The radio result advertises the same ability, so the receiver treats radio and
                // program results alike.
                ex.setAbility(PluginAbility.format(PluginAbility.CAN_QUERY_PLAY_URL));

                payload.ex = AndroidUtil.toJson(ex);
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }

            }

            @Override
            public void onFailure(String err) {
                Log.d(TAG, "requestRadioUrl|onFailure|" + err);
                LogUtil.d(TAG, "requestRadioUrl|onFailure|" + err);

                // Radio and program anonymous failures share QT_SDK_WITHOUT_USR_CALLBACK_FAILURE,
                // so the caller cannot distinguish them by state alone.
                payload.state = Constants.QT_SDK_WITHOUT_USR_CALLBACK_FAILURE;
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }

            @Override
            public void onNeedPurchase() {
                Log.d(TAG, "requestRadioUrl|onNeedPurchas|");
                LogUtil.d(TAG, "requestRadioUrl|onNeedPurchas|");

                // Purchase-needed uses the same state code as the user-token path.
                payload.state = TaskPayloadState.CURRENT_USR_NEED_PURCHASE.code();
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }
        });
    }

    /**
     * 播放节目
     */
    private void requestPlayUrl(final int channelId, final int programId, final TaskPayload payload, final TaskCallback callback) {

        // Plays a program without user credentials, sending both channel and program ids; its
        // outcomes map to the same codes as the radio request.
        QingTingTransition.get().requestPlayUrlWithoutUsrtoken(channelId, programId, new OnReceiveUrlWithoutUsrListener() {
            @Override
            public void onSuccess(List<String> lurls, List<String> nurls, List<String> hurls, List<String> surls) {
                Log.d(TAG, "requestPlayUrlWithoutUsrtoken|onSuccess|");
                LogUtil.d(TAG, "requestPlayUrlWithoutUsrtoken|onSuccess|low|" + lurls.size() + "|normal|" + nurls.size() + "|high|" + hurls.size() + "|super|" + surls.size());

                payload.state = TaskPayloadState.SUCCESS.code();

                ArrayList<String> definitionList = new ArrayList<String>();

                Ex ex = new Ex();

                // For example, if only the high and super lists are non-empty, definitionList
                // becomes [high desc, super desc], and ex carries empty low and normal lists.
                if (lurls != null && lurls.size() > 0) {
                    ex.setLowDefList(lurls);
                    definitionList.add(VideoDefinition.DEFINITION_LOW.desc());
                } else {
                    ex.setLowDefList(new ArrayList<String>());
                }
                if (nurls != null && nurls.size() > 0) {
                    ex.setNormalDefList(nurls);
                    definitionList.add(VideoDefinition.DEFINITION_NORMAL.desc());
                } else {
                    ex.setNormalDefList(new ArrayList<String>());
                }
                if (hurls != null && hurls.size() > 0) {
                    ex.setHightDefList(hurls);
                    definitionList.add(VideoDefinition.DEFINITION_HIGH.desc());
                } else {
                    ex.setHightDefList(new ArrayList<String>());
                }
                if (surls != null && surls.size() > 0) {
                    ex.setSuperDefList(surls);
                    definitionList.add(VideoDefinition.DEFINITION_SUPER.desc());
                } else {
                    ex.setSuperDefList(new ArrayList<String>());
                }

                ex.setDefinitionList(definitionList);

                // Every successful URL result carries this ability flag, whichever path produced
                // it.
                ex.setAbility(PluginAbility.format(PluginAbility.CAN_QUERY_PLAY_URL));

                payload.ex = AndroidUtil.toJson(ex);
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }

            }

            @Override
            public void onFailure(String err) {
                Log.d(TAG, "requestPlayUrlWithoutUsrtoken|onFailure|" + err);
                LogUtil.d(TAG, "requestPlayUrlWithoutUsrtoken|onFailure|" + err);

                // Same failure code as the radio request; the log tag is the only place that
                // distinguishes the two.
                payload.state = Constants.QT_SDK_WITHOUT_USR_CALLBACK_FAILURE;
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }

            @Override
            public void onNeedPurchase() {
                Log.d(TAG, "requestPlayUrlWithoutUsrtoken|onNeedPurchas|");
                LogUtil.d(TAG, "requestPlayUrlWithoutUsrtoken|onNeedPurchas|");

                payload.state = TaskPayloadState.CURRENT_USR_NEED_PURCHASE.code();
                payload.ex = AndroidUtil.toJson(Ex.EMPTY());
                payload.timestamp = System.currentTimeMillis();

                if (callback != null) {
                    callback.onResult(payload);
                }
            }
        });

    }

    /**
     * Intentionally handles nothing: no state is set and no callback fires for this type.
     */
    private void callback(Context context, TaskPayload payload) {

    }

    /**
     * Change requests are always answered as TARGET_PLUGIN_NOT_SUPPORT, with an empty Ex.
     */
    private void change(Context context, TaskPayload payload, TaskCallback listener) {

        payload.state = TaskPayloadState.TARGET_PLUGIN_NOT_SUPPORT.code();
        payload.ex = AndroidUtil.toJson(Ex.EMPTY());
        payload.timestamp = System.currentTimeMillis();

        if(listener != null) {
            listener.onResult(payload);
        }

    }

    /**
     * Parses the content JSON into Content, maps its query string to a PluginQuery, and answers
     * according to the result.
     */
    private void query(Context context, TaskPayload payload, TaskCallback callback) {

        // Starts as null so that any parse failure leaves it null and it reaches the unsupported
        // branch below.
        PluginQuery queryWhat = null;
        try {

            // Gson returns null for null content, so content.getQuery() then throws; that
            // exception is caught here, like malformed JSON, and queryWhat stays null.
            Content content = new Gson().fromJson(payload.content, new TypeToken<Content>() {
            }.getType());

            queryWhat = PluginQuery.parse(content.getQuery());

        } catch (Exception ex) {

            // Errors are only logged here; the reply is still produced by the branch selection
            // below.
            Log.d(TAG, "content|" + payload.content);
            Log.d(TAG, "Exception|" + ex.getMessage());
            ex.printStackTrace();

        }

        // Enum constants are compared by identity; a null queryWhat matches neither constant.
        if (PluginQuery.QUERY_ABILITY == queryWhat) {

            payload.state = TaskPayloadState.SUCCESS.code();
            // An ability reply carries only the ability flag in an otherwise empty Ex, and no URL
            // lists.
            Ex ex = Ex.EMPTY();
            ex.setAbility(PluginAbility.format(PluginAbility.CAN_QUERY_PLAY_URL));

            payload.ex = AndroidUtil.toJson(ex);
            payload.timestamp = System.currentTimeMillis();

            if (callback != null) {
                callback.onResult(payload);
            }

        } else if (PluginQuery.QUERY_PLAY_URLS == queryWhat) {

            // A play-URL query reuses the whole submit flow with the same payload, so its content
            // is parsed again by parseContent.
            submit(context, payload, callback);

        } else {

            // An unknown query, or content that failed to parse, is answered as
            // TARGET_PLUGIN_NOT_SUPPORT.
            payload.state = TaskPayloadState.TARGET_PLUGIN_NOT_SUPPORT.code();
            payload.ex = AndroidUtil.toJson(Ex.EMPTY());
            payload.timestamp = System.currentTimeMillis();

            if (callback != null) {
                callback.onResult(payload);
            }

        }
    }
}
