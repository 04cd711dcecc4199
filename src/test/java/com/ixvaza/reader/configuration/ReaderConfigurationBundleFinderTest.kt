/*
 * Checks that ReaderConfigurationBundleFinder picks one file out of a zip bundle by reading its
 * manifest.json and matching config type, format, hardware version, reader model and file type,
 * and that it rejects bundles whose manifest is missing or unparseable. The finder is built on
 * real file, zip and Gson collaborators over the Robolectric application's files directory. Each
 * test writes a bundle with the bundle helper and queries it through findCaKeys, which asks for
 * the CA_KEYS file of an EMV_CONFIGURATION APPCAPKPAIR entry for DspreadQposMini.
 */
package com.ixvaza.reader.configuration

import com.ixvaza.cps.model.model.reader.ReaderModel
import com.ixvaza.cps.others.io.DirectoryProvider
import com.ixvaza.cps.others.io.FileValidator
import com.ixvaza.cps.others.io.FileWrapper
import com.ixvaza.cps.others.io.FileWrapperFactory
import com.ixvaza.cps.others.io.ZipFileHandler
import com.ixvaza.reader.configuration.deserializer.ConfigurationBundleGsonDeserializer
import com.ixvaza.reader.configuration.model.ConfigFormat
import com.ixvaza.reader.configuration.model.FileType
import com.ixvaza.reader.configuration.model.ReaderConfigType
import com.ixvaza.reader.configuration.model.exceptions.ConfigurationBundleFileNotFoundException
import com.ixvaza.reader.configuration.model.exceptions.ConfigurationBundleParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ReaderConfigurationBundleFinderTest {
    /**
     * The Robolectric application supplies filesDir, where bundle writes its zip, and backs the
     * directory provider and the file wrappers.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val files = FileWrapperFactory(app)
    /**
     * Real collaborators rather than fakes, so a passing test covers manifest parsing and zip
     * extraction together.
     */
    private val finder = ReaderConfigurationBundleFinder(
        DirectoryProvider(app), files, ConfigurationBundleGsonDeserializer(), ZipFileHandler(), FileValidator()
    )

    /**
     * Writes each name and text pair as a zip entry and wraps the archive as an external file for
     * the finder. Every call overwrites the same bundle.zip, so a test must finish with one bundle
     * before building the next.
     */
    private fun bundle(vararg entries: Pair<String, String>): FileWrapper {
        val zip = File(app.filesDir, "bundle.zip")
        // use closes the stream, which finishes the archive; the file can only be read as a zip
        // after that.
        ZipOutputStream(zip.outputStream()).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                // Kotlin's toByteArray writes UTF-8, so a found file's bytes decode back to the
                // same text in the assertions.
                out.write(text.toByteArray())
            }
        }
        return files.getExternalFileWrapper(zip.path)
    }

    /**
     * Hardware version defaults to 1.0, which matches the EMV entry of the manifest in the first
     * test.
     */
    private fun findCaKeys(bundle: FileWrapper, hardwareVersion: String = "1.0") = finder.findConfigurationFile(
        bundle, ReaderConfigType.EMV_CONFIGURATION, ConfigFormat.APPCAPKPAIR,
        hardwareVersion, ReaderModel.DspreadQposMini, FileType.CA_KEYS
    )

    @Test
    fun findsTheFileTheManifestNamesForTheReader() {
        // Both entries share model and hardware version 1.0 but differ in type and format, so only
        // the EMV_CONFIGURATION APPCAPKPAIR entry can supply CA_KEYS; the firmware entry's file is
        // not even in the zip.
        val manifest = """{"configurations": [
            {"configType": "FIRMWARE", "configFormat": "FIRMWARE_FILE", "hardwareVersion": "1.0",
             "softwareVersion": "DspreadQposMini", "files": {"FIRMWARE_ASC": "mini_fw.asc"}},
            {"configType": "EMV_CONFIGURATION", "configFormat": "APPCAPKPAIR", "hardwareVersion": "1.0",
             "softwareVersion": "DspreadQposMini", "files": {"EMV_CONFIG": "mini_app.bin", "CA_KEYS": "mini_capk.bin"}}
        ]}"""
        val bundle = bundle("manifest.json" to manifest, "mini_app.bin" to "APP", "mini_capk.bin" to "CAPK")

        // CA_KEYS maps to mini_capk.bin, whose text is CAPK, so the finder followed the manifest's
        // file map rather than taking another entry such as mini_app.bin.
        assertEquals("CAPK", String(findCaKeys(bundle).asByteArray()))
        // With hardware version 2.0 no entry matches, and the finder reports the file as not found
        // instead of falling back to the 1.0 entry.
        assertThrows(ConfigurationBundleFileNotFoundException::class.java) { findCaKeys(bundle, hardwareVersion = "2.0") }
    }

    @Test
    fun aBundleWithoutAReadableManifestIsRejected() {
        // A zip without manifest.json ends in the not-found exception even though the wanted file
        // is present by name.
        assertThrows(ConfigurationBundleFileNotFoundException::class.java) { findCaKeys(bundle("mini_capk.bin" to "CAPK")) }
        // A manifest that exists but whose configurations is a number instead of a list fails with
        // the parse exception, so the two exceptions tell a missing manifest from a malformed one.
        assertThrows(ConfigurationBundleParseException::class.java) { findCaKeys(bundle("manifest.json" to "{\"configurations\": 7}")) }
    }
}
