package io.github.beltera

import io.github.beltera.tlv.BerTlv
import io.github.beltera.tlv.Tag

/**
 * One decoded item: its tag, the TLV, the decoded items inside it and its value as hex.
 */
class DecodedData(
    val tag: Tag?,
    val tlv: BerTlv?,
    val kids: List<DecodedData>,
    val fullDecodedData: String?
) {
    override fun toString(): String = "$tag: $fullDecodedData"
}
