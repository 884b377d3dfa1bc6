/*
 * Shared constants for LogCommitter's polling and batching, plus the encryptor and committer
 * hooks, which LogModule.init must assign before any read.
 */
package fm.qingting.log

object LogConfig {
    const val NormalPollInterval = 3 * 60 * 1000L // 3分钟
    const val BeaconPollInterval = 25 * 60 * 1000L // 25分钟
    const val LogApiUrl = "http://log-server.example/logger.php"

    const val MaxItemNumToSendPerTime = 20

    lateinit var logEncryptor: (type: String, content: String) -> LogBean
    lateinit var committer: (LogBean) -> Boolean
}
