/*
 * Delivers the Data token record from a token request, or an error message.
 */
package cp.qingtingfm.plugin.task;

import cp.qingtingfm.plugin.bean.Data;

public interface OnTokenListener {

	void onSuccess(Data data);

	void onFailure(String err);

}
