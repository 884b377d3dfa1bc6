/*
 * Negative integer error codes, grouped by thousands range: -11xxx for input errors, -12xxx for
 * the VAR codes, and -14xxx for SDK callback failures. They are plain static fields, not final, so
 * they are not compile-time constants.
 */
package common.plugin;

public class Constants {
    public static int QT_INPUT_ERR = -11001;
    public static int QT_INPUT_CONTENT_ERR = -11002;
    public static int QT_VAR_IDS_ERR = -12001;
    public static int QT_VAR_FEE_ERR = -12002;
    public static int QT_VAR_USR_ERR = -12004;
    public static int QT_VAR_TOKEN_ERR = -12008;
    public static int QT_SDK_WITHOUT_USR_CALLBACK_FAILURE = -14001;
    public static int QT_SDK_WITH_CANCEL_CALLBACK_FAILURE = -14002;
    public static int QT_SDK_WITH_LOGIN_CALLBACK_FAILURE = -14004;
    public static int QT_SDK_WITH_EMPTY_RESULT_CALLBACK_FAILURE = -14008;
    public static int QT_SDK_WITH_EXCEPTION_CALLBACK_FAILURE = -14010;
    public static int QT_SDK_CHECK_PRMISSION_CALLBACK_FAILURE = -14012;
}
