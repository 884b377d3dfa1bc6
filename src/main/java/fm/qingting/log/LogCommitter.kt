/*
 * Uploads stored log records in the background. start launches two polling threads: one reads
 * every stored LogBean from LogDB, passes each to LogConfig.committer and deletes the ones it
 * accepted; the other reads up to MaxItemNumToSendPerTime beacons, joins them into one compressed
 * POST body and deletes them only after an HTTP 200. Both loops skip work while NetworkManager
 * reports no active network, and each pass returns the delay before the next one. stop raises the
 * shared volatile flag and interrupts both threads. The LogConfig hooks must be set, as
 * LogModule.init does, before a pass reads them.
 */
package fm.qingting.log

import fm.qingting.common.exception.throwInDebugMode
import fm.qingting.common.net.NetworkManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object LogCommitter {
    private val logDB = LogDB()
    private var commitThread: Thread? = null
    private var commitBeaconThread: Thread? = null
    @Volatile private var stopped = false

    fun start() {
        commitThread = Thread {
            // The first sleep is 1s, so the first commit comes soon after start. Later waits come
            // from commitLogs.
            var d = 1000L

            while (!stopped) {
                try {
                    // An interrupt from stop lands here and is only printed, so one more commit
                    // pass runs before the loop sees stopped and exits.
                    Thread.sleep(d)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                d = commitLogs()
            }
        }

        commitThread!!.start()
        commitBeaconThread = Thread {
            var d = 1000L
            while (!stopped) {
                try {
                    Thread.sleep(d)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                d = commitBeacons()
            }
        }
        commitBeaconThread!!.start()
    }

    fun stop() {
        stopped = true

        commitThread?.interrupt()
        commitBeaconThread?.interrupt()

        commitThread = null
        commitBeaconThread = null
    }

    private fun commitLogs(): Long {
        if (!NetworkManager.noActiveNetwork()) {
            val fetchResult = logDB.fetchLog()

            if (fetchResult.isNotEmpty()) {
                val ids = ArrayList<Long>()
                // Entries the committer rejects are left out of ids and stay stored, so the next
                // pass, NormalPollInterval later, offers them again.
                fetchResult
                        .filter(LogConfig.committer)
                        .mapTo(ids) { it.id }
                try {
                    logDB.removeLog(ids)
                } catch (t: Throwable) {
                    throwInDebugMode(t)
                }
            }
        }

        return LogConfig.NormalPollInterval
    }

    private fun commitBeacons(): Long {
        if (!NetworkManager.noActiveNetwork()) {
            val logList = logDB.fetchBeacon(LogConfig.MaxItemNumToSendPerTime)
            if (logList.isNotEmpty()) {
                val delIds = ArrayList<Long>()
                for (log in logList) {
                    delIds.add(log.id)
                }
                // Only a delivered batch is deleted; an undelivered one stays for the next poll.
                if (sendBeacon(logList)) {
                    try {
                        logDB.removeBeacon(delIds)
                    } catch (t: Throwable) {
                        throwInDebugMode(t)
                    }
                }
            }
        }

        return LogConfig.BeaconPollInterval
    }

    /**
     * Used by LogModule.sendAggressively; returns false when the encryptor throws or the committer
     * rejects the bean, and the caller then queues the record. Exceptions thrown by the committer
     * itself are not caught here.
     */
    internal fun commitToServerDirectly(type: String, content: String): Boolean {
        var ret = false
        val bean = try {
            LogConfig.logEncryptor(type, content)
        } catch (e: Exception) {
            throwInDebugMode(e)
            null
        }

        if (bean != null) {
            ret = LogConfig.committer(bean)
        }

        return ret
    }

    private fun openConnection(urlStr: String): HttpURLConnection {
        val httpConn = URL(urlStr).openConnection() as HttpURLConnection
        // A connect longer than 5 s or a read longer than 10 s surfaces as an IOException, which
        // sendBeacon turns into false.
        httpConn.connectTimeout =  5000
        httpConn.readTimeout = 10000
        return httpConn
    }

    private fun sendBeacon(logList: List<BeaconBean>): Boolean {
        var result = false

        try {
            val conn = openConnection(LogConfig.LogApiUrl)
            val body = buildBeacon(logList)

            val compressedBody = DefaultFunctions.compress(body)

            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Encoding", "gzip")
            conn.outputStream.use { it.write(compressedBody) }

            // Reading responseCode waits for the server's reply; any status but 200, or any
            // IOException, leaves result false so the batch is kept.
            val responseCode = conn.responseCode
            conn.disconnect()
            result = responseCode == HttpURLConnection.HTTP_OK

        } catch (e: IOException) {
        }

        return result
    }

    private fun buildBeacon(logList: List<BeaconBean>): String {
        val beaconMap = hashMapOf<String, String>()
        for (log in logList) {
            val tmp = beaconMap[log.type]
            if (tmp != null) {
                beaconMap[log.type] = tmp + log.content + ";"
            } else {
                beaconMap[log.type] = log.content + ";"
            }
        }

        val ret = StringBuilder()
        for ((key, value) in beaconMap) {
            ret.append(key).append(":").append(value).append("@")
        }

        // Drops the trailing "@". An empty list would throw here, so commitBeacons only calls this
        // with a non-empty list.
        ret.deleteCharAt(ret.length - 1)

        return ret.toString()
    }
}
