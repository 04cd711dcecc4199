package com.ixvaza.cps.others.tlv

import io.github.beltera.RootDecoder
import io.github.beltera.tlv.Tag
import io.github.beltera.tlv.toHexString

object TlvHelper {

    /**
     * <p>Constructs a TLV with a constructed tags inside (not primitive).</p>
     */
    fun buildConstructedTlv(tag: String, vararg tlvs: Tlv): List<Tlv> {
        val params = StringBuilder()
        for (t in tlvs) {
            params.append(t.hexTlv)
        }

        /* Length of the params without spaces */
        val paramsAsByteArray = ByteArray(params.length / 2)
        val lengthParamBytes:String = encodeLength(paramsAsByteArray)
        val tlv = "$tag$lengthParamBytes$params"


        return getTlvs(tlv)
    }

    /**
     * Build a #Tlv from a tag and its value as ByteArrays
     */
    fun buildTlv(tag: ByteArray, value: ByteArray): Tlv {
        // Throws NoSuchElementException if decoding yields no TLV.
        return getTlvs("${tag.toHexString()}${encodeLength(value)}${value.toHexString()}").first()
    }


    /**
     * Build a #Tlv from a String as tag, a value String
     */
    fun buildTlv(tag: String, value: String): Tlv {
        // Kotlin's toByteArray uses UTF-8, so "AB" becomes value 4142.
        val bytes = value.toByteArray()
        return buildTlv(tag, bytes).first()
    }

    /**
     * Build a #Tlv from already encoded tag, length and value Strings
     */
    fun buildTlv(tag: String, length: String, value: String): Tlv {
        return getTlvs("$tag$length$value").first()
    }

    /**
     * Build a list of #Tlv from a Tag ASN1 as String as tag and a ByteArray value
     */
    fun buildTlv(tag: Tag, valueBytes: ByteArray): List<Tlv> {
        val length = encodeLength(valueBytes)
        return getTlvs("$tag$length${valueBytes.toHexString()}")
    }

    /**
     * Build a list of #Tlv from a Tag ASN1 as String as tag and a ByteArray value
     */
    fun buildTlv(tag: String, valueBytes: ByteArray): List<Tlv> {
        return getTlvs("$tag${encodeLength(valueBytes)}${valueBytes.toHexString()}")
    }

    @JvmName("tlvListAsString")
    fun getTlvListAsString(list: List<Tlv>): String = list.getTlvListAsString()

    /**
     * Helper to obtain the list of TLVs as String
     */
    fun List<Tlv>.getTlvListAsString(): String {
        var result = ""
        for (i in indices) {
            val tlv = get(i)
            var sb : String = result + tlv.hexTag

            val len = tlv.length
            // One length byte up to 0x7F, "81" plus one byte below 0x100, else "82" plus two
            // bytes: 200 gives "81c8", 300 gives "82012c".
            if (len <= 0x7F) {
                sb += String.format("%02x", len % 0x100)
            } else if (len < 0x100) {
                sb += "81" + String.format("%02x", len % 0x100)
            } else {
                sb += "82" + String.format("%02x", len / 0x100) + String.format("%02x", len % 0x100)
            }

            result = sb + tlv.valueHex
        }
        return result
    }


    /**
     * Returns a list of TLV as Tlv
     */
    fun getTlvs(tlv: String): List<Tlv> {
        // Only top-level items are wrapped; nested ones are reached through kids.
        val decoded = RootDecoder().decode(tlv, "EMV", "constructed")
        return with(ArrayList<Tlv>()) {
            decoded.forEach {
                add(TlvDecoderWrapper(it))
            }
            this
        }
    }

    /**
     * Returns a list of TLV as Tlv
     */
    fun getTlvs(tlv: ByteArray): List<Tlv> {
        val decoded = RootDecoder().decode(tlv.toHexString(), "EMV", "constructed")
        return with(ArrayList<Tlv>()) {
            decoded.forEach {
                add(TlvDecoderWrapper(it))
            }
            this
        }
    }


    private fun encodeLength(valueBytes: ByteArray):String {

        val size = valueBytes.size

        // Two hex digits for short values: 5 gives "05", 20 gives "14", 12 gives "0c".
        // Longer values use "81" plus one byte below 0x100, else "82" plus two bytes.
        return if (size < 10)
            "0$size"
        else if (size <= 0x7F)
            Integer.toHexString(size).let {
                if (it.length < 2)
                    "0$it"
                else
                    it
            }
        else if (size < 0x100)
            "81" + String.format("%02x", size)
        else
            "82" + String.format("%04x", size)

    }
}
