/*
 * Adapts a decoded BER-TLV node from the beltera library to the Tlv interface. It copies the tag,
 * length and value forms eagerly at construction and wraps children lazily.
 */
package com.ixvaza.cps.others.tlv

import io.github.beltera.DecodedData
import io.github.beltera.tlv.BerTlv

class TlvDecoderWrapper(
        private val decodedData: DecodedData
) : Tlv {
    /**
     * Children are wrapped on first access, so a malformed child fails then, not when the parent
     * is built.
     */
    override val kids: List<TlvDecoderWrapper> by lazy {
        toWrappers(decodedData.kids)
    }

    override val decodedValue: String
    private val tlv: BerTlv
    override val hexTag: String
    override val tagBytes: ByteArray
    override val length: Int
    override val hexLength: String
    override val rawEncodedLengthBytes: Int
    override val valueHex: String
    override var valueBytes: ByteArray
    override val hexTlv: String
    override val tlvBytes: ByteArray

    init {
        // Any missing part aborts construction with an exception instead of leaving a field null.
        decodedValue = decodedData.fullDecodedData ?: throw WrongTlvException()
        // The tag is lowercased, e.g. 9F02 becomes 9f02.
        hexTag = decodedData.tag?.hexString!!.lowercase()
        tagBytes = decodedData.tag?.byteArray ?: throw WrongTlvException()
        tlv = decodedData.tlv ?: throw WrongTlvException()
        length = tlv.length
        // The hex is unpadded: length 5 gives "5" and 200 gives "c8".
        hexLength = Integer.toHexString(tlv.length)
        rawEncodedLengthBytes = tlv.lengthInBytesOfEncodedLength
        valueHex = tlv.valueAsHexString ?: throw WrongTlvException()
        valueBytes = tlv.value ?: throw WrongTlvException()
        hexTlv = tlv.toHexString()
        tlvBytes = tlv.toBinary()
    }


    private fun toWrappers(decodedData: List<DecodedData>) = decodedData.map { TlvDecoderWrapper(it) }

    override fun toString(): String {
        return "tag=" + hexTag +
                ", length=" + hexLength +
                ", value=" + valueHex + " "

    }
}
