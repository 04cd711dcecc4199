/*
 * Presents a string held in memory as a FileWrapper, where each stream reads a fresh UTF-8
 * encoding of that string.
 */
package com.ixvaza.cps.utils.io

import com.ixvaza.cps.others.io.FileWrapper
import java.io.ByteArrayInputStream
import java.io.InputStream

class MemoryFileWrapper(override val name: String, private val data: String): FileWrapper {
    override fun asInputStream(): InputStream = ByteArrayInputStream(data.toByteArray())
    override fun readAndClose(readFn: (InputStream) -> Unit) {
        readFn(asInputStream())
    }
}
