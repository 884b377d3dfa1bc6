@file:JvmName("LogProviderKt")

package fm.qingting.log

import android.net.Uri
import fm.qingting.common.android.ContextUtil

/**
 * A non-null limit becomes the trailing segment that query reads as the row limit; "0" asks for
 * every row.
 */
fun makeUri(tableName: String, limit: String?): Uri = with(Uri.Builder()) {
    scheme("content")
    authority(ContextUtil.getAppContext().packageName + ".fm.qingting.log")
    appendPath(tableName)
    limit?. apply { appendPath(this) }
    build()
}
