/*
 * Collects log records from any thread and persists them in batches. send puts a type and content
 * pair on an unbounded queue; one consumer thread takes pairs, turns each into a LogBean through
 * LogConfig.logEncryptor, also makes a BeaconBean for four listed types, and writes both caches to
 * LogDB once enough records or time have built up. init must run exactly once, since it sets the
 * hooks and starts the thread, and starting the same thread a second time throws. flush interrupts
 * the consumer to force a write.
 */
package fm.qingting.log

import android.os.SystemClock
import android.util.Pair
import fm.qingting.common.exception.throwInDebugMode
import fm.qingting.common.thread.SharedExecutors
import java.util.ArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object LogModule {

    private const val TAG = "LogModule"
    private const val LOG_COMMIT_TIMEOUT = 1000L // ms

    private val logDB = LogDB()
    private val logQueue = LinkedBlockingQueue<Pair<String, String>>()

    private val consumerThread = object : Thread("LogModuleConsumer") {
        private val logCache = ArrayList<LogBean>()
        private val beaconCache = ArrayList<BeaconBean>()
        private var lastUpdateTime: Long = 0

        override fun run() {
            while (true) {
                var interrupted = false
                try {
                    // Waiting at most LOG_COMMIT_TIMEOUT lets the time check below run even when
                    // no records arrive.
                    val pair = logQueue.poll(LOG_COMMIT_TIMEOUT, TimeUnit.MILLISECONDS)
                    if (pair != null) {
                        tryEncryptLog(pair)
                    }
                } catch (e: InterruptedException) {
                    interrupted = true
                }

                // Writes when more than 10 logs are cached, 1 s has passed since the last write,
                // or flush interrupted the thread, whether during poll or between polls; since
                // lastUpdateTime starts at 0, the first cached record is written on the pass that
                // cached it.
                if (logCache.isNotEmpty() && (logCache.size > 10 ||
                        SystemClock.uptimeMillis() - lastUpdateTime >= LOG_COMMIT_TIMEOUT ||
                        interrupted || Thread.interrupted())) {
                    storeLogs()
                    lastUpdateTime = SystemClock.uptimeMillis()
                }
            }
        }

        private fun tryEncryptLog(pair: Pair<String, String>) {
            val type = pair.first
            val content = pair.second

            var logBean : LogBean? = null
            try {
                logBean = LogConfig.logEncryptor(type, content)
            } catch (e: Exception) {
                throwInDebugMode(e)
            }

            logBean?.also(logCache::add)

            var beaconBean : BeaconBean? = null
            // Type names match without regard to case, and the beacon is made even when the
            // encryptor threw; any other type yields only a LogBean.
            if (type.equals("playlogv6", true) ||
                    type.equals("PlayExperience", true) ||
                    type.equals("ad_track_v6", true) ||
                    type.equals("search_v6", true)) {
                beaconBean = BeaconBean(type, content)
            }

            beaconBean?.also(beaconCache::add)
        }

        private fun storeLogs() {
            try {
                logDB.storeLog(logCache)
            } catch (t: Throwable) {
                throwInDebugMode(t)
            }

            logCache.clear()

            try {
                logDB.storeBeacon(beaconCache)
            } catch (t: Throwable) {
                throwInDebugMode(t)
            }

            beaconCache.clear()
        }
    }

    @Deprecated("Alias for INSTANCE.", ReplaceWith("kotlin object instance"))
    @JvmStatic
    fun getInstance() = this

    fun init(logEncryptor: (String, String) -> LogBean,
             logCommitter: (LogBean) -> Boolean) {

        LogConfig.committer = logCommitter
        LogConfig.logEncryptor = logEncryptor

        consumerThread.start()
    }

    fun send(type: String, content: String) {
        logQueue.add(Pair(type, content))
    }

    /**
     * logSupplier runs on the computation executor, so building the content does not block the
     * caller.
     */
    fun send(type: String, logSupplier: () -> String) =
            SharedExecutors.COMPUTATION_EXECUTOR.execute {
                send(type, logSupplier())
            }

    /**
     * 该方法将使log不经队列而立刻提交到服务器, 提交失败时仍放入队列
     */
    fun sendAggressively(type: String, content: String) =
            SharedExecutors.COMPUTATION_EXECUTOR.execute {
                if (!LogCommitter.commitToServerDirectly(type, content)) {
                    send(type, content)
                }
            }

    fun flush() {
        consumerThread.interrupt()
    }
}
