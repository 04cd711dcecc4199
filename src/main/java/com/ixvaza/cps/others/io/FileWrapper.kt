/*
 * Common contract for readable files; asByteArray builds on readAndClose, so implementers only
 * supply stream access.
 */
package com.ixvaza.cps.others.io

import java.io.ByteArrayOutputStream
import java.io.InputStream

interface FileWrapper {

    val name: String

    fun asByteArray(): ByteArray {
        val result = ByteArrayOutputStream()
        // Any failure is only printed, so callers get the bytes read before it, which may be an
        // empty array.
        try {
            this.readAndClose { inputStream ->
                do {
                    val it = inputStream.read()
                    if(it != -1) result.write(it)
                } while (it != -1)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result.toByteArray()
    }

    fun asInputStream(): InputStream

    fun readAndClose(readFn: (InputStream) -> Unit)
}
