/*
 * Converts strings to and from hex: text via its UTF-8 bytes, hex via two-character chunks parsed
 * as base 16.
 */
package com.ixvaza.others.bytes.converter

import kotlin.text.Charsets

fun String.asciiStringToHexStringNoSpace(): String {
	return this.toByteArray(Charsets.UTF_8).asHexString().replace(" ", "")
}

fun String.hexToByteArray(): ByteArray {
	return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}

fun String.hexToString(): String =
	this.hexToByteArray().decodeToString()
