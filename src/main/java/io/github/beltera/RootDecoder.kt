/*
 * decode turns the hex into bytes, parseAll walks them item by item, parseOne reads tag, length
 * and value and recurses into constructed values, and toDecodedData mirrors the resulting tree as
 * DecodedData. Tag bytes follow tagMode, and bad input ends in IllegalArgumentException.
 */
package io.github.beltera

import io.github.beltera.tlv.BerTlv
import io.github.beltera.tlv.CompliantTagMode
import io.github.beltera.tlv.ConstructedBerTlv
import io.github.beltera.tlv.PrimitiveBerTlv
import io.github.beltera.tlv.Tag
import io.github.beltera.tlv.TagRecognitionMode
import io.github.beltera.tlv.decodeAsHex
import java.nio.ByteBuffer

/**
 * Decodes a hex string of BER-TLV items (EMV data), descending into constructed tags.
 */
class RootDecoder(private val tagMode: TagRecognitionMode = CompliantTagMode) {

    /**
     * meta and tagInfo name the kind of data ("EMV", "constructed"); only BER-TLV is decoded.
     * Malformed input throws IllegalArgumentException.
     */
    @Suppress("UNUSED_PARAMETER")
    fun decode(value: String, meta: String, tagInfo: String): List<DecodedData> =
        parseAll(ByteBuffer.wrap(value.decodeAsHex())).map { it.toDecodedData() }

    private fun parseAll(buffer: ByteBuffer): List<BerTlv> {
        val items = ArrayList<BerTlv>()
        while (buffer.hasRemaining()) {
            // EMV allows 00 and FF padding before, between and after items.
            val next = buffer.get(buffer.position()).toInt() and 0xFF
            if (next == 0x00 || next == 0xFF) {
                // The absolute peek above left the position alone; this relative get skips the pad
                // byte, so no item can begin with 00 or FF.
                buffer.get()
                continue
            }
            items.add(parseOne(buffer))
        }
        return items
    }

    private fun parseOne(buffer: ByteBuffer): BerTlv {
        val tag = Tag.parse(buffer, tagMode)
        val length = readLength(buffer)
        require(length <= buffer.remaining()) { "Tag $tag: length $length exceeds the ${buffer.remaining()} bytes left" }
        val value = ByteArray(length).also { buffer.get(it) }
        // A constructed value is parsed from its own buffer, so children cannot run past it: 70 03
        // 5A 01 12 gives tag 70 holding primitive 5A with value 12.
        return if (tag.isConstructed) ConstructedBerTlv(tag, parseAll(ByteBuffer.wrap(value)))
        else PrimitiveBerTlv(tag, value)
    }

    private fun readLength(buffer: ByteBuffer): Int {
        require(buffer.hasRemaining()) { "Missing length" }
        val first = buffer.get().toInt() and 0xFF
        // Short form: 0x00 to 0x7F is the length itself; otherwise 0x81 to 0x83 announce one to
        // three big-endian bytes, e.g. 82 01 00 is 256.
        if (first < 0x80) return first
        val count = first and 0x7F
        require(count in 1..3 && count <= buffer.remaining()) { "Bad length byte ${"%02X".format(first)}" }
        var length = 0
        repeat(count) { length = (length shl 8) or (buffer.get().toInt() and 0xFF) }
        return length
    }

    private fun BerTlv.toDecodedData(): DecodedData =
        DecodedData(tag, this, children.map { it.toDecodedData() }, valueAsHexString)
}
