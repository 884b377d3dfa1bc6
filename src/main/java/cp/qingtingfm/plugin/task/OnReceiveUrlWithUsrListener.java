/*
 * Results of a user-token play-URL request: URL lists in four quality tiers, purchase needed, or
 * five distinct failure kinds.
 */
package cp.qingtingfm.plugin.task;

import java.util.List;

public interface OnReceiveUrlWithUsrListener {

    void onSuccess(List<String> lurls, List<String> nurls, List<String> hurls, List<String> surls);

    void onNeedPurchase();

    void onFailureWithCancel(String err);

    void onFailureWithLogin(String err);

    void onFailureWithEmptyResult(String err);

    void onFailureWithException(String err);

    void onFailureWhileCheckPermission(String err);

}
