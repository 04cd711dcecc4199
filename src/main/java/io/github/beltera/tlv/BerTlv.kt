/*
 * Shared base of both TLV kinds: length comes from value, and toBinary writes tag bytes, encoded
 * length and value in that order, which toHexString renders as hex.
 */
package io.github.beltera.tlv

import java.io.ByteArrayOutputStream

/**
 * A BER-TLV item: PrimitiveBerTlv holds a value, ConstructedBerTlv holds other items.
 */
abstract class BerTlv(val tag: Tag) {
    abstract val value: ByteArray
    abstract val children: List<BerTlv>
    abstract fun findTlv(tag: Tag): BerTlv?
    abstract fun findTlvs(tag: Tag): List<BerTlv>

    /**
     * For a constructed item each read re-encodes all its children.
     */
    val length: Int get() = value.size

    /** One byte up to 127, otherwise 0x8N followed by N length bytes. */
    val lengthInBytesOfEncodedLength: Int get() = encodeLength(length).size

    val valueAsHexString: String get() = value.toHexString()

    fun toBinary(): ByteArray = ByteArrayOutputStream().apply {
        write(tag.byteArray)
        write(encodeLength(length))
        write(value)
    }.toByteArray()

    fun toHexString(): String = toBinary().toHexString()

    /**
     * Lengths from 128 up get 0x80 plus the byte count, then the bytes high first: 300 gives 82 01
     * 2C.
     */
    private fun encodeLength(length: Int): ByteArray {
        if (length < 0x80) return byteArrayOf(length.toByte())
        var bytes = byteArrayOf()
        var rest = length
        while (rest > 0) {
            bytes = byteArrayOf(rest.toByte()) + bytes
            rest = rest ushr 8
        }
        return byteArrayOf((0x80 or bytes.size).toByte()) + bytes
    }
}
