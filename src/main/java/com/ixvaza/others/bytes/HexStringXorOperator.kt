/*
 * XORs two equal-length hex strings byte by byte and returns the result as uppercase hex.
 */
package com.ixvaza.others.bytes

import com.ixvaza.others.bytes.converter.hexToByteArray
import com.ixvaza.others.bytes.converter.toHexString

class HexStringXorOperator {

	companion object {
		const val BAD_LENGTH_EXCEPTION_MESSAGE =
			"first and second must have same length to operate"
	}

	/**
	 * Only the first string is checked for even length; the equality check carries that rule to
	 * the second.
	 */
	private fun String.hasValidLengths(second: String) =
		this.length % 2 == 0
				&& this.length == second.length

	fun doXor(first: String, second: String): String {
		require(first.hasValidLengths(second)) {
			BAD_LENGTH_EXCEPTION_MESSAGE
		}

		return first.hexToByteArray().zip(second.hexToByteArray()).map { (i, j) ->
			(i.toInt().xor(j.toInt())).toByte()
		}.toByteArray()
			.toHexString()
	}
}
