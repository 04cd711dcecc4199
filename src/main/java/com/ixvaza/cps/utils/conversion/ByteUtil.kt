/*
 * Converts a hex string to bytes through the shared hexToByteArray extension.
 */
package com.ixvaza.cps.utils.conversion

import com.ixvaza.others.bytes.converter.hexToByteArray

object ByteUtil {
    fun hexString2Bytes(hex: String): ByteArray = hex.hexToByteArray()
}
