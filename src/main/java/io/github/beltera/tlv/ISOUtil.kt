/*
 * Byte-to-hex and hex-to-byte conversion; each byte becomes two upper-case digits, and hex2byte
 * reverses it.
 */
package io.github.beltera.tlv

/**
 * Hex conversions, upper case.
 */
object ISOUtil {
    private const val DIGITS = "0123456789ABCDEF"

    fun hexString(bytes: ByteArray): String? = hexString(bytes.asIterable())

    fun hexString(bytes: Iterable<Byte>): String? =
        StringBuilder().also { sb -> bytes.forEach { sb.append(hex(it)) } }.toString()

    fun hexString(b: Byte): String? = hex(b)

    /** Throws IllegalArgumentException on an odd length or a non-hex digit. */
    fun hex2byte(hex: String): ByteArray? {
        require(hex.length % 2 == 0) { "Odd hex length: ${hex.length}" }
        // Output byte i comes from characters 2i and 2i+1, so "1f" gives 0x1F; Character.digit
        // accepts either case and returns -1 for anything else.
        return ByteArray(hex.length / 2) { i ->
            val hi = Character.digit(hex[2 * i], 16)
            val lo = Character.digit(hex[2 * i + 1], 16)
            require(hi >= 0 && lo >= 0) { "Not hex: ${hex.substring(2 * i, 2 * i + 2)}" }
            (hi shl 4 or lo).toByte()
        }
    }

    private fun hex(b: Byte): String {
        // Masking keeps negative bytes in 0..255, so -1 gives FF.
        val v = b.toInt() and 0xFF
        return "${DIGITS[v shr 4]}${DIGITS[v and 0x0F]}"
    }
}
