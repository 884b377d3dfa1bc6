@file:JvmName("LogProviderKt")

package fm.qingting.log

import android.net.Uri
import fm.qingting.common.android.appContext

/**
 * A non-null limit becomes the trailing segment that query reads as the row limit; "0" asks for
 * every row.
 */
fun makeUri(tableName: String, limit: String?): Uri = with(Uri.Builder()) {
    scheme("content")
    authority(appContext.packageName + ".fm.qingting.log")
    appendPath(tableName)
    limit?. apply { appendPath(this) }
    build()
}
