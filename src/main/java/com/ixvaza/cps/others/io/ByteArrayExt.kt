/*
 * Extension helpers that render byte arrays as uppercase hex or as text.
 */
package com.ixvaza.cps.others.io

//extension function que nos devuelve los ByteArray como String
object ByteArrayExt {

    fun ByteArray.asHexString() : String {

        val result = StringBuilder(size*2)
        val digits = "0123456789ABCDEF"

        forEach{
            it.toInt().let { i  ->
                result.append(digits[((i and 0xf.inv()).toByte().toInt() and 0xff).shr(4)])
                result.append(digits[ (i and 0xf).toByte().toInt() and 0xff])
            }
        }

        return result.toString()
    }

    fun ByteArray.asAsciiString() : String {
        return String(this)
    }

}
