/*
 * Callbacks for a single play-URL request: the URL, purchase needed, or an error kind.
 */
package cp.qingtingfm.plugin.task;

public interface OnReceiveUrlListener {

    void onSuccess(String playUrl);

    void onNeedPurchase();

    void onFailure(String err);

    void onInputError(String err);

    void onVariableError(String err);

}
