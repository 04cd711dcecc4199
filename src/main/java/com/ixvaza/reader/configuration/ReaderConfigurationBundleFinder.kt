/*
 * Resolves one file from a configuration bundle zip. A call clears the fixed cache folder, unzips
 * the bundle there and hands manifest.json to the deserializer. It then keeps the first
 * configuration matching all four keys, looks up the file name for the requested FileType, checks
 * the name, and wraps the file's path. Each missing piece throws
 * ConfigurationBundleFileNotFoundException, while a rejected name throws
 * ConfigurationBundleParseException. Both are RuntimeExceptions that
 * HardwareReader.configureWithConfigurator turns into a ConfigurationInvalid error.
 */
package com.ixvaza.reader.configuration

import com.ixvaza.cps.model.model.reader.ReaderModel
import com.ixvaza.cps.others.io.DirectoryProvider
import com.ixvaza.cps.others.io.FileNameValidator
import com.ixvaza.cps.others.io.FileWrapper
import com.ixvaza.cps.others.io.FileWrapperFactory
import com.ixvaza.cps.others.io.ZipFileHandler
import com.ixvaza.reader.configuration.deserializer.ConfigurationBundleDeserializer
import com.ixvaza.reader.configuration.model.ConfigFormat
import com.ixvaza.reader.configuration.model.FileType
import com.ixvaza.reader.configuration.model.ReaderConfigType
import com.ixvaza.reader.configuration.model.exceptions.ConfigurationBundleFileNotFoundException
import com.ixvaza.reader.configuration.model.exceptions.ConfigurationBundleParseException
import java.io.File

/**
 * Finds one file of a configuration bundle: a zip with a manifest.json at its root that lists the
 * bundle's configurations. The bundle is unzipped into the cache folder (replacing the last one)
 * and the file is read from there.
 */
class ReaderConfigurationBundleFinder(
    private val directoryProvider: DirectoryProvider,
    private val fileWrapperFactory: FileWrapperFactory,
    private val configurationBundleDeserializer: ConfigurationBundleDeserializer,
    private val zipFileHandler: ZipFileHandler,
    private val fileValidator: FileNameValidator
) {
    /**
     * The checks run in order, so the exception names the first gap. For example, a manifest whose
     * only entry is for hardware "2.0" fails with the no-configuration message when
     * hardwareVersion is "2.1".
     */
    @Throws(ConfigurationBundleFileNotFoundException::class, ConfigurationBundleParseException::class)
    fun findConfigurationFile(
        bundleFile: FileWrapper,
        configType: ReaderConfigType,
        configFormat: ConfigFormat,
        hardwareVersion: String,
        softwareVersion: ReaderModel,
        fileType: FileType
    ): FileWrapper {
        val folder = File(directoryProvider.getCacheStorageDir(), BUNDLE_FOLDER)
        // Clearing first means a file left by an earlier bundle cannot be returned for this one.
        folder.deleteRecursively()
        bundleFile.readAndClose { zipFileHandler.unzip(it, folder.path) }

        val manifest = File(folder, MANIFEST)
        // isFile is false both when manifest.json is absent and when that path is a directory.
        if (!manifest.isFile) {
            throw ConfigurationBundleFileNotFoundException("Configuration bundle ${bundleFile.name} has no $MANIFEST")
        }
        // A null configurations list falls through to the not-found throw. With several matching
        // entries, only the first one listed is used.
        val configuration = configurationBundleDeserializer.deserialize(manifest.readText()).configurations
            ?.firstOrNull {
                // All four keys must be equal, so an entry with any of them null never matches,
                // because every argument is non-null.
                it.configType == configType && it.configFormat == configFormat &&
                    it.hardwareVersion == hardwareVersion && it.softwareVersion == softwareVersion
            }
            ?: throw ConfigurationBundleFileNotFoundException(
                "Configuration bundle ${bundleFile.name} has no $configType $configFormat configuration for $softwareVersion hardware $hardwareVersion"
            )
        // The name is resolved under the bundle folder. A missing files map or a missing key
        // throws not-found.
        val fileName = configuration.files?.get(fileType)
            ?: throw ConfigurationBundleFileNotFoundException("Configuration bundle ${bundleFile.name} names no $fileType file")
        // The name is checked before it is joined to the folder, so a rejected name counts as a
        // parse error rather than a missing file.
        if (!fileValidator.isValid(fileName)) {
            throw ConfigurationBundleParseException("Configuration bundle ${bundleFile.name}: invalid file name $fileName")
        }
        val file = File(folder, fileName)
        if (!file.isFile) {
            throw ConfigurationBundleFileNotFoundException("Configuration bundle ${bundleFile.name} has no file $fileName")
        }
        // The returned file lives in the cache folder, which the next call deletes.
        return fileWrapperFactory.getExternalFileWrapper(file.path)
    }

    private companion object {
        /**
         * A fixed name, so every call reuses one location under the cache directory.
         */
        const val BUNDLE_FOLDER = "readerConfigurationBundle"
        const val MANIFEST = "manifest.json"
    }
}
