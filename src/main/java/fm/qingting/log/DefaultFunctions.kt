/*
 * Builds the two functions a log pipeline plugs in: an encryptor that turns a typed log line into
 * a LogBean holding gzip-compressed, RC4-encrypted bytes and a format tag, and a committer that
 * POSTs such a bean over HTTP. The committer signs the encrypted body with HmacMD5 over the body
 * plus a millisecond timestamp. It sends the device id, the signature, the timestamp and a type
 * flag as headers. Endpoint strings are stored as hex and turned into text by convertHexToString
 * when needed.
 */
package fm.qingting.log

import android.util.Log
import fm.qingting.common.digest.Digits
import fm.qingting.common.exception.throwInDebugMode
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object DefaultFunctions {
    private const val TAG = "DefaultFunctions"

    fun getDefaultLogEncryptor(key: ByteArray): (String, String) -> LogBean {
        // Each thread builds and keys its own Cipher on its first get, and later calls on that
        // thread reuse it.
        val cipherThreadLocal = object : ThreadLocal<Cipher>() {
            override fun initialValue(): Cipher {
                return Cipher.getInstance("RC4").apply {
                    init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "RC4"))
                }
            }
        }
        return { type, rawContent ->
            val result = LogBean()
            // The line is forced to end with a newline, and its first character sets the tag: a
            // double quote gives "1", and a bracket or brace gives "2". Anything else, such as an
            // empty input that becomes "\n", leaves type unset and only logs an error. For
            // example, {"a":1} becomes {"a":1}\n and is tagged "2".
            val content = if (rawContent.endsWith("\n")) rawContent else "$rawContent\n"
            result.content = cipherThreadLocal.get().doFinal(compress("type=$type&content=$content"))
            when {
                content[0] == '\"' -> result.type = "1"
                content[0] == '[' || content[0] == '{' -> result.type = "2"
                else -> Log.e(TAG, "日志必须是JSON和CSV格式之一")
            }
            result
        }
    }

    internal fun compress(str: String): ByteArray {
        val out = ByteArrayOutputStream()
        // Closing the stream through use writes the gzip trailer before the bytes are read out.
        GZIPOutputStream(out).use {
            it.write(str.toByteArray())
        }
        return out.toByteArray()
    }

    fun getDefaultCommitter(
        key: ByteArray,
        deviceIdSupplier: () -> String,
        userAgent: String = "",
        url: String? = null
    ): (LogBean) -> Boolean {
        // A bean whose type is in this list sends X-QT-sec4 as "2", and any other type, including
        // null, sends "1".
        val logTypes = arrayOf(
            convertHexToString("506c61794e6f6465"),
            convertHexToString("50616765436861696e"),
            convertHexToString("4261736963496e666f"),
            convertHexToString("537570707265737365644372617368"),
            convertHexToString("436c617373496e6974"),
            convertHexToString("32")
        )
        val random = Random()
        return { logBean ->
            val urlPost = url ?: randomUrl(random)
            // The device id is fetched again on every commit.
            val deviceId = deviceIdSupplier()
            commit(key, urlPost, deviceId, logBean, userAgent, logTypes)
        }
    }

    internal fun commit(
        key: ByteArray,
        url: String,
        deviceId: String,
        result: LogBean,
        userAgent: String,
        logTypes: Array<String>
    ): Boolean {
        // The same timestamp string is used in the HMAC input and in the X-QT-sec3 header.
        val currentTimeMillis = System.currentTimeMillis().toString()
        return try {
            val logBeanContent = result.content
            // A null content throws a NullPointerException here, which the generic catch below
            // handles.
            val mac = logHmacEncrypt(key, logBeanContent!!, currentTimeMillis)
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 5 * 1000
                readTimeout = 10 * 1000
                requestMethod = "POST"
                doOutput = true
                if (userAgent.isNotEmpty()) {
                    setRequestProperty("User-Agent", userAgent)
                }
                setRequestProperty("X-QT-sec1", deviceId)
                setRequestProperty("X-QT-sec2", mac)
                setRequestProperty("X-QT-sec3", currentTimeMillis)
                setRequestProperty("X-QT-sec4", if (logTypes.contains(result.type)) "2" else "1")
                outputStream.use { it.write(logBeanContent) }
                (responseCode == 200).also { disconnect() }
            }
        } catch (_: IOException) {
            // Network failures such as timeouts return false, while any other exception is passed
            // to throwInDebugMode and returns true.
            false
        } catch (e: Exception) {
            throwInDebugMode(e)
            true
        }
    }

    internal fun randomUrl(random: Random): String {
        // Joins a fixed prefix, one of five host labels, a fixed suffix, one of three path
        // segments and a number from 0 to 999, with each part decoded from hex.
        val url = convertHexToString("687474703a2f2f") +
                convertHexToString(
                    arrayOf("726563", "70726f66696c65", "6361636865", "6c697374", "616274657374")
                    [random.nextInt(5)]
                ) +
                convertHexToString("2e7a2e71696e6774696e672e666d")
        return url + convertHexToString(arrayOf("2f63617465676f72792f", "2f70726f6772616d2f", "2f6368616e6e656c2f")[random.nextInt(3)]) +
                random.nextInt(1000).toString()
    }

    internal fun convertHexToString(hex: String): String {
        val sb = StringBuilder()
        var i = 0
        // Reads two hex digits per step and appends the character with that code. An odd trailing
        // digit is skipped, so a 5-digit input yields 2 characters, and a non-hex pair throws
        // NumberFormatException.
        while (i < hex.length - 1) {
            //grab the hex in pairs
            val output = hex.substring(i, i + 2)
            //convert hex to decimal
            val decimal = output.toInt(16)
            //convert the decimal to character
            sb.append(decimal.toChar())
            i += 2
        }
        return sb.toString()
    }

    internal fun logHmacEncrypt(key: ByteArray, rc4Encrypted: ByteArray, timeStamp: String): String {
        val keySpec = SecretKeySpec(key, "HmacMD5")
        val mac = Mac.getInstance("HmacMD5").apply {
            init(keySpec)
        }
        // The MAC input is the encrypted bytes followed by the timestamp bytes, so a 100-byte body
        // with a 13-digit timestamp gives 113 bytes.
        val tmp = ByteArray(rc4Encrypted.size + timeStamp.toByteArray().size)
        System.arraycopy(rc4Encrypted, 0, tmp, 0, rc4Encrypted.size)
        System.arraycopy(timeStamp.toByteArray(), 0, tmp, rc4Encrypted.size, timeStamp.toByteArray().size)
        return Digits.bytesToHex(mac.doFinal(tmp), true)
    }
}
