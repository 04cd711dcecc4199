package com.ixvaza.cps.others.io

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Reads a file from the device storage by its path.
 */
class StorageFileWrapper(private val path: String) : FileWrapper {

    override val name: String get() = File(path).name

    override fun asInputStream(): InputStream = FileInputStream(path)

    override fun readAndClose(readFn: (InputStream) -> Unit) {
        asInputStream().use(readFn)
    }
}
