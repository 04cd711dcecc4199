/*
 * Extracts a zip stream into a directory, creating folders as needed and rejecting entries that
 * resolve outside it; the stream is closed afterwards.
 */
package com.ixvaza.cps.others.io

import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

class ZipFileHandler {

    fun unzip(zipFile: InputStream, location: String) {
        ZipInputStream(zipFile.buffered()).use { inStream ->
            extractEntries(inStream, File(location))
        }
    }

    private fun extractEntries(inStream: ZipInputStream, location: File) {

        // An existing regular file at the target is rejected, and a missing directory is created.
        if (location.exists() && !location.isDirectory) {
            throw IllegalStateException("Location file must be directory or not exist")
        }

        if (!location.isDirectory)
            location.mkdirs()

        // A trailing separator lets names be appended directly, e.g. /out plus a/b.txt gives
        // /out/a/b.txt.
        val folder = location.absolutePath.let {
            if (!it.endsWith(File.separator))
                "$it${File.separator}"
            else it
        }

        // Entries must stay inside the target directory
        val canonicalFolder = File(folder).canonicalPath

        while (true) {
            val entry = inStream.nextEntry ?: return

            val file = File("$folder${entry.name}")

            val canonicalFile = file.canonicalPath
            // Comparing canonical paths catches names like ../x that resolve outside the target;
            // entries before the failing one stay extracted.
            if (canonicalFile != canonicalFolder &&
                !canonicalFile.startsWith(canonicalFolder + File.separator))
                throw SecurityException("Zip entry outside of target directory: ${entry.name}")

            if (entry.isDirectory) {

                if (!file.isDirectory)
                    file.mkdirs()

            } else {

                file.parentFile?.let { parentFile ->
                    if (!parentFile.isDirectory)
                        parentFile.mkdirs()
                }

                // copyTo stops at the end of the current entry, and an existing file is
                // overwritten.
                file.outputStream().buffered().use { outStream ->
                    inStream.copyTo(outStream)
                }
            }
        }
    }

}
