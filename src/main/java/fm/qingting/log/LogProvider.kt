/*
 * Exposes a Room store of log and beacon records to other processes as a content provider whose
 * authority is the package name plus AUTH_SUFFIX. onCreate's matcher maps the URIs that makeUri
 * builds to one of two codes, which pick the log or beacon DAO. Records travel as serialized byte
 * arrays under "data": inserts deserialize them into beans, query serializes them back into a
 * one-column cursor, and delete reads comma-separated ids from the selection.
 */
@file:JvmName("LogProviderKt")

package fm.qingting.log

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import fm.qingting.common.android.appContext
import fm.qingting.common.exception.throwInDebugMode
import fm.qingting.common.io.SerializationUtil

fun makeUri(tableName: String, limit: String?): Uri = with(Uri.Builder()) {
    scheme("content")
    authority(appContext.packageName + LogProvider.AUTH_SUFFIX)
    appendPath(tableName)
    limit?. apply { appendPath(this) }
    build()
}

class LogProvider : ContentProvider() {
    companion object {
        const val AUTH_SUFFIX = ".fm.qingting.log"
        private const val CODE_LOG = 1
        private const val CODE_BEACON = 2
    }

    private var databaseCache: LogDatabase? = null
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    /**
     * Creates the database on the first call and stores it in databaseCache, so later calls reuse
     * the same instance.
     */
    private fun getDatabase(): LogDatabase = databaseCache ?: createDatabase(context!!).also { databaseCache = it }

    override fun onCreate(): Boolean {
        val auth = context!!.packageName + AUTH_SUFFIX
        // Each table is registered both bare and with a numeric segment under the same code, so
        // both forms reach the same branch.
        uriMatcher.addURI(auth, LOG_TABLE, CODE_LOG)
        uriMatcher.addURI(auth, "$LOG_TABLE/#", CODE_LOG)
        uriMatcher.addURI(auth, BEACON_TABLE, CODE_BEACON)
        uriMatcher.addURI(auth, "$BEACON_TABLE/#", CODE_BEACON)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val code = uriMatcher.match(uri)
        // The trailing id is the row limit; 0, or no trailing id, returns every row.
        val content = when (code) {
            CODE_LOG -> with(getDatabase().logDao()) {
                (uri.lastPathSegment?.toIntOrNull() ?: 0).let { limit -> if (limit == 0) queryAll() else query(limit) }
            }
            CODE_BEACON -> with(getDatabase().beaconDao()) {
                (uri.lastPathSegment?.toIntOrNull() ?: 0).let { limit -> if (limit == 0) queryAll() else query(limit) }
            }
            else -> throw unknownUriException(uri)
        }
        // One cursor row per stored record, each serialized by SerializationUtil.toBlob into the
        // "data" column.
        return MatrixCursor(arrayOf("data"), content.size).also { cursor ->
            content.forEach { cursor.addRow(arrayOf<Any>(SerializationUtil.toBlob(it))) }
        }
    }

    override fun getType(uri: Uri) = null

    /**
     * Always returns null, not a row URI; the "data" bytes become a LogBean or BeaconBean stored
     * through the matching DAO.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null.also {
        assert(values != null)
        when(uriMatcher.match(uri)) {
            CODE_LOG -> getDatabase().logDao().insert(SerializationUtil.toParcelable(values!!.getAsByteArray("data"),
                    LogBean::class.java))
            CODE_BEACON -> getDatabase().beaconDao().insert(SerializationUtil.toParcelable(values!!.getAsByteArray("data"),
                    BeaconBean::class.java))
            else -> throw unknownUriException(uri)
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
            when(uriMatcher.match(uri)) {
                // For a selection such as "3,7,x", beans carrying only ids 3 and 7 go to delete,
                // "x" fails toLong and is skipped after throwInDebugMode, and the method returns
                // 2, the number of beans passed rather than a count from the DAO.
                CODE_LOG -> selection!!.split(Regex(",")).mapNotNull { idStr ->
                    try {
                        LogBean().also { it.id = idStr.toLong() }
                    } catch (e: Exception) {
                        throwInDebugMode("Wrong selection $selection", e)
                        null
                    }
                }.also { getDatabase().logDao().delete(it) }
                CODE_BEACON -> selection!!.split(Regex(",")).mapNotNull { idStr ->
                    try {
                        BeaconBean().also { it.id = idStr.toLong() }
                    } catch (e: Exception) {
                        throwInDebugMode("Wrong selection $selection", e)
                        null
                    }
                }.also { getDatabase().beaconDao().delete(it) }
                else -> throw unknownUriException(uri)
            }.size

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()

    override fun bulkInsert(uri: Uri, values: Array<out ContentValues>) =
            when(uriMatcher.match(uri)) {
                // Every ContentValues must carry a "data" byte array; all records are deserialized
                // first and then stored in one DAO insert call, whose result size is returned.
                CODE_LOG -> ArrayList<LogBean>(values.size).let { logs ->
                    values.forEach {
                        logs.add(SerializationUtil.toParcelable(it.getAsByteArray("data"), LogBean::class.java))
                    }
                    getDatabase().logDao().insert(logs)
                }
                CODE_BEACON -> ArrayList<BeaconBean>(values.size).let { logs ->
                    values.forEach {
                        logs.add(SerializationUtil.toParcelable(it.getAsByteArray("data"), BeaconBean::class.java))
                    }
                    getDatabase().beaconDao().insert(logs)
                }
                else -> throw unknownUriException(uri)
            }.size

    private fun unknownUriException(uri: Uri): RuntimeException = IllegalArgumentException("Unknown uri $uri")
}
