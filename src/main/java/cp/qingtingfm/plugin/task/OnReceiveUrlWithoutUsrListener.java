/*
 * Results of an anonymous play-URL request: four quality-tier URL lists, purchase needed, or
 * failure.
 */
package cp.qingtingfm.plugin.task;

import java.util.List;

public interface OnReceiveUrlWithoutUsrListener {

	void onSuccess(List<String> lurls, List<String> nurls, List<String> hurls, List<String> surls);

	void onNeedPurchase();

	void onFailure(String err);

}
