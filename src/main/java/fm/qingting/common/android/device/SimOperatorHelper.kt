package fm.qingting.common.android.device

import android.support.annotation.IntDef
import android.support.v4.util.ArrayMap
import android.text.TextUtils

/**
 * <pre>
 *     desc   : Sim Card 运营商
 * </pre>
 */
object SimOperatorHelper {
    /**
     * Source-only marker that lets lint check Int values against these five constants. It has no
     * runtime effect.
     */
    @IntDef(OPERATOR_NONE, OPERATOR_UNKNOWN, OPERATOR_CHINA_MOBILE, OPERATOR_CHINA_UNICOM, OPERATOR_CHINA_TELECOM)
    @Retention(AnnotationRetention.SOURCE)
    annotation class OperatorType

    const val OPERATOR_NONE = 0
    const val OPERATOR_CHINA_MOBILE = 1
    const val OPERATOR_CHINA_UNICOM = 2
    const val OPERATOR_CHINA_TELECOM = 3
    const val OPERATOR_UNKNOWN = 4

    /**
     * Lookup needs an exact string match with no trimming. Several codes map to the same operator
     * type.
     */
    private val operatorInfoMap = ArrayMap<String, Int>().apply {
        put("46000", OPERATOR_CHINA_MOBILE) // 中国移动
        put("46002", OPERATOR_CHINA_MOBILE) // 中国移动TD
        put("46007", OPERATOR_CHINA_MOBILE) // 中国移动
        put("46001", OPERATOR_CHINA_UNICOM) // 中国联通GSM
        put("46006", OPERATOR_CHINA_UNICOM) // 中国联通WCDMA
        put("46009", OPERATOR_CHINA_UNICOM) // 中国联通
        put("46003", OPERATOR_CHINA_TELECOM) // 中国电信CDMA2000
        put("46005", OPERATOR_CHINA_TELECOM) // 中国电信CDMA2000
        put("46011", OPERATOR_CHINA_TELECOM) // 中国电信
    }

    /**
     * Returns OPERATOR_UNKNOWN if operator type cannot be identified. Returns OPERATOR_NONE if
     * simOperator is empty.
     *
     * @param simOperator can be got from [TelephonyManager.getSimOperator]
     * @return [SimOperatorHelper.OPERATOR_NONE], [SimOperatorHelper.OPERATOR_UNKNOWN], [SimOperatorHelper.OPERATOR_CHINA_MOBILE], [SimOperatorHelper.OPERATOR_CHINA_UNICOM], [SimOperatorHelper.OPERATOR_CHINA_TELECOM]
     */
    @JvmStatic
    @OperatorType
    fun parseOperatorType(simOperator: String): Int {
        // Empty input gives OPERATOR_NONE, while a non-empty code missing from the map gives
        // OPERATOR_UNKNOWN. This keeps "no SIM data" and "unrecognised operator" apart.
        return if (TextUtils.isEmpty(simOperator)) {
            OPERATOR_NONE
        } else {
            operatorInfoMap[simOperator] ?: OPERATOR_UNKNOWN
        }
    }

    /**
     * Get current SIM card Operator.
     *
     * @return [SimOperatorHelper.OPERATOR_NONE], [SimOperatorHelper.OPERATOR_UNKNOWN], [SimOperatorHelper.OPERATOR_CHINA_MOBILE], [SimOperatorHelper.OPERATOR_CHINA_UNICOM], [SimOperatorHelper.OPERATOR_CHINA_TELECOM]
     */
    @JvmStatic
    @OperatorType
    fun getCurrentOperatorType(): Int {
        // A SIM that is not ready is reported as OPERATOR_NONE, the same as an empty code. Other
        // exceptions still propagate.
        return try {
            parseOperatorType(Hardware.getSimOperator())
        } catch (e: SimNotReadyException) {
            OPERATOR_NONE
        }
    }
}
