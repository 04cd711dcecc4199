/*
 * Converts between byte arrays and hex text: two encoders emit uppercase hex, and
 * transformASCIItoHex decodes ASCII hex digit bytes into raw bytes, two digits per byte.
 */
package com.ixvaza.others.bytes.converter

import java.util.Locale

/**
 * Stores the digit's value in slot 0 of the caller's buffer, e.g. 'c' (0x63) gives 12; other bytes
 * throw IllegalStateException.
 */
private fun decodeHexDigit(b: Byte, outByteArray: ByteArray) {
    when (b) {
        in 0x30..0x39 -> { // '0'..'9'
            outByteArray[0] = (b - 0x30).toByte()
        }

        in 0x41..0x46 -> { // 'A'..'F'
            outByteArray[0] = (b - 0x41 + 10).toByte()
        }

        in 0x61..0x66 -> { // 'a'..'f'
            outByteArray[0] = (b - 0x61 + 10).toByte()
        }

        else -> error("ByteArray is not ASCII")
    }
}

fun ByteArray.asHexString(): String {
    val sb = StringBuilder(size * 2)

    for (b in this) {
        // Masking then shifting, 0xAB picks index 0xA; the masks also discard the sign bits of
        // negative bytes.
        sb.append("0123456789ABCDEF"[b.toInt() and 0xf0 shr 4])
        sb.append("0123456789ABCDEF"[b.toInt() and 0x0f])
    }

    return sb.toString()
}

fun String.isHexFormatted(): Boolean {
    val regex = "^[0-9a-fA-F]+$".toRegex()
    return this.length % 2 == 0 && regex.matches(this)
}

fun ByteArray.toHexString(): String {
    return joinToString(separator = "") { "%02x".format(it) }
        .uppercase(Locale.ROOT)
}

@Suppress("MagicNumber")
fun ByteArray.transformASCIItoHex(): ByteArray {
    val outByteArray = ByteArray(size / 2)
    val helperByteArray = ByteArray(1)

    // An odd size makes the final this[i + 1] read out of bounds.
    for (i in indices step 2) {
        decodeHexDigit(this[i], helperByteArray)
        val higher4Bit = helperByteArray[0].toInt().shl(4)
        decodeHexDigit(this[i + 1], helperByteArray)
        val byteValue = (higher4Bit or helperByteArray[0].toInt()).toByte()
        outByteArray[i / 2] = byteValue
    }

    helperByteArray[0] = 0

    return outByteArray
}
