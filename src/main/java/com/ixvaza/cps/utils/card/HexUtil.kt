package com.ixvaza.cps.utils.card

import com.ixvaza.others.bytes.converter.hexToString

object HexUtil {
    /** Throws NumberFormatException on a non-hex string. */
    fun hexStringToAsciiString(hex: String): String = hex.hexToString()
}
