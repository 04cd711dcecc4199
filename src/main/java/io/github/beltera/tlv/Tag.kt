package io.github.beltera.tlv

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * A BER tag; toString gives its hex.
 */
class Tag(val byteArray: ByteArray) {

    val hexString: String get() = byteArray.toHexString()

    /** Bit 6 of the first byte marks a constructed tag, whose value holds more TLVs. */
    val isConstructed: Boolean get() = byteArray[0].toInt() and 0x20 != 0

    override fun equals(other: Any?): Boolean = other is Tag && byteArray.contentEquals(other.byteArray)

    override fun hashCode(): Int = byteArray.contentHashCode()

    override fun toString(): String = hexString

    companion object {
        /** Reads one tag from the buffer's position. */
        fun parse(buffer: ByteBuffer, mode: TagRecognitionMode = CompliantTagMode): Tag {
            val all = ByteArrayOutputStream()
            do {
                if (!buffer.hasRemaining()) throw IllegalArgumentException("Truncated tag ${all.toByteArray().toHexString()}")
                val current = buffer.get()
                all.write(current.toInt())
            } while (mode.keepReading(current, all))
            return Tag(all.toByteArray())
        }
    }
}
