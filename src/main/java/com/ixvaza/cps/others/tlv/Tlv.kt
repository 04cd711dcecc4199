package com.ixvaza.cps.others.tlv

/**
 * One decoded BER-TLV item; kids are the items inside a constructed one.
 */
interface Tlv {
    val kids: List<Tlv>
    val decodedValue: String
    val hexTag: String
    val tagBytes: ByteArray
    val length: Int
    val hexLength: String
    val rawEncodedLengthBytes: Int
    val valueHex: String
    val valueBytes: ByteArray
    val hexTlv: String
    val tlvBytes: ByteArray
}
