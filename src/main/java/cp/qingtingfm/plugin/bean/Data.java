/*
 * Serializable token record with empty-string and zero defaults, handed to
 * OnTokenListener.onSuccess.
 */
package cp.qingtingfm.plugin.bean;

import java.io.Serializable;

public class Data implements Serializable{

	private static final long serialVersionUID = 1L;

	public String access_token = "";
	
	public String refresh_token = "";
	
	public String user_id = "";
	
	public int expires_in = 0;

}
