/*
 * Pairs a result code, which defaults to -1, with an optional Data record.
 */
package cp.qingtingfm.plugin.bean;

import java.io.Serializable;

public class Token implements Serializable {
	public int code = -1;
	public Data data;
}
