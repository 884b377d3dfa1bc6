/*
 * Reads and writes queued log and beacon records through the app's ContentResolver, each record
 * kept as a serialized blob in the data column of its table. LogModule's consumer thread stores
 * batches; LogCommitter fetches them, uploads them and removes the delivered ones by id. The fetch
 * methods swallow failures and return whatever rows were read before the error.
 */
package fm.qingting.log

import android.content.ContentResolver
import android.content.ContentValues
import android.text.TextUtils
import fm.qingting.common.android.appContext
import fm.qingting.common.exception.throwInDebugMode
import fm.qingting.common.io.SerializationUtil
import java.util.LinkedList

class LogDB {
    fun storeLog(list: List<LogBean>) {
        if (list.isNotEmpty()) {
            val values = list.map {
                ContentValues().apply {
                    put("data", SerializationUtil.toBlob(it))
                }
            }.toTypedArray()

            // One bulkInsert call carries the whole batch; an empty list never reaches the
            // resolver.
            contentResolver().bulkInsert(makeUri(LOG_TABLE, null), values)
        }
    }

    fun storeBeacon(list: List<BeaconBean>) {
        if (list.isNotEmpty()) {
            val values = list.map {
                ContentValues().apply {
                    put("data", SerializationUtil.toBlob(it))
                }
            }.toTypedArray()

            contentResolver().bulkInsert(makeUri(BEACON_TABLE, null), values)
        }
    }

    fun fetchLog(): List<LogBean> {
        val lst = LinkedList<LogBean>()

        try {
            contentResolver().query(makeUri(LOG_TABLE, "0"), null, null, null, null)?.use {
                while (it.moveToNext()) {
                    // Column 0 holds the blob; a row that fails to deserialize ends the read, and
                    // the rows already added are still returned.
                    val bean = SerializationUtil.toParcelable(it.getBlob(0 /* data column */), LogBean::class.java)
                    lst.add(bean)
                }
            }
        } catch (t: Throwable) {
            throwInDebugMode(t)
        }

        return lst
    }

    fun fetchBeacon(num: Int): List<BeaconBean> {
        val lst = LinkedList<BeaconBean>()

        try {
            // num travels inside the URI, so the provider decides how it limits the rows;
            // LogCommitter passes MaxItemNumToSendPerTime.
            contentResolver().query(makeUri(BEACON_TABLE, num.toString()), null, null, null, null)?.use {
                while (it.moveToNext()) {
                    val log = SerializationUtil.toParcelable(it.getBlob(0 /* data column */), BeaconBean::class.java)
                    lst.add(log)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return lst
    }

    fun removeLog(ids: List<Long>) {
        if (ids.isNotEmpty()) {
            // The ids become one comma-separated string, e.g. [3, 7] gives "3,7", passed as the
            // delete selection for the provider to interpret.
            val args = TextUtils.join(",", ids)
            contentResolver().delete(makeUri(LOG_TABLE, null), args, null)
        }
    }

    fun removeBeacon(ids: List<Long>) {
        if (ids.isNotEmpty()) {
            val args = TextUtils.join(",", ids)

            contentResolver().delete(makeUri(BEACON_TABLE, null), args, null)
        }
    }

    private fun contentResolver(): ContentResolver = appContext.contentResolver

}
