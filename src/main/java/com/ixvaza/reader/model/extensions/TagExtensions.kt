package com.ixvaza.reader.model.extensions

import com.ixvaza.cps.model.model.transaction.card.CvmResult
import com.ixvaza.cps.utils.conversion.ByteUtil

fun String.asCvmResult(): CvmResult {
    // Input must be six hex characters (three bytes); any other length throws
    // IllegalStateException.
    check(this.length == 6) { "CVM Result Tag MUST be a 3 Bytes TLV" }
    // The lower six bits of the first byte hold the CVM method code
    return when (ByteUtil.hexString2Bytes(this)[0].toInt().and(0x3F)) {
        // Codes 0x1 to 0x5 all map to PIN; for example, a first byte of 0x42 masks to 0x02.
        0x1, 0x2, 0x3, 0x4, 0x5 -> CvmResult.PIN
        0x1E -> CvmResult.SIGNATURE
        0x1F -> CvmResult.NO_CVM
        else -> CvmResult.UNKNOWN
    }
}
