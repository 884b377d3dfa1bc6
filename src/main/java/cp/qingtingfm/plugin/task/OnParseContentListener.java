/*
 * Callbacks for parsing a payload's content: four error kinds, or ids for requesting play URLs
 * with or without user credentials.
 */
package cp.qingtingfm.plugin.task;

public interface OnParseContentListener {
    void onInputError(String err);

    void onVariableError(String err);

    void onFeeVariableError(String err);

    void onUsrVariableError(String err);

    void onSuccessWithoutUsrToken(int channelId, int programId, boolean isRadio);

    void onSuccessWithUsrToken(int channelId, int programId, String uin, String utk);

}
