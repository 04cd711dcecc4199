/*
 * Thin extension wrappers over ISOUtil hex conversion that assert non-null results with `!!`.
 */
package io.github.beltera.tlv

fun ByteArray.toHexString() = ISOUtil.hexString(this)!!

fun Iterable<Byte>.toHexString() = ISOUtil.hexString(this)!!

fun Byte.toHexString() = ISOUtil.hexString(this)!!

fun String.decodeAsHex() = ISOUtil.hex2byte(this)!!
