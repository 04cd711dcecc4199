/*
 * Decorates another FileWrapper so its bytes are read once and reused; every later stream is a
 * fresh view over that cached array.
 */
package com.ixvaza.cps.others.io

import java.io.ByteArrayInputStream
import java.io.InputStream

class FileWrapperWithByteArray(private val fileWrapper: FileWrapper) : FileWrapper {

    override val name: String
        get() = fileWrapper.name

    override fun asByteArray(): ByteArray {
        return file
    }

    /**
     * Read from the wrapped file on first use only; later calls reuse the cached array.
     */
    private val fileBytes: Lazy<ByteArray> = lazy { fileWrapper.asByteArray() }
    val file: ByteArray
        get() = fileBytes.value

    override fun asInputStream(): InputStream {
        return ByteArrayInputStream(file)
    }

    override fun readAndClose(readFn: (InputStream) -> Unit) {
        val inputStream = asInputStream()
        readFn.invoke(inputStream)
        inputStream.close()
    }
}
