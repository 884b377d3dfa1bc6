package fm.qingting.common.digest

object Digits {
    /**
     * Two hex digits a byte, with [separator] between bytes.
     */
    fun bytesToHex(bytes: ByteArray, lowerCase: Boolean, separator: String = ""): String =
            bytes.joinToString(separator) { String.format(if (lowerCase) "%02x" else "%02X", it) }
}
