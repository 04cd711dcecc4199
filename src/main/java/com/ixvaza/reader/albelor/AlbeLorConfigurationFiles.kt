/*
 * Wraps one reader configuration bundle file in one of three sealed variants: firmware only,
 * firmware plus EMV, or EMV only. Each variant turns the file into a ReaderConfigurator. It adapts
 * its bundle file through the supplied FileWrapperFactory and passes the result, with the bundle
 * finder, to the matching AlbeLorConfigurationFactory method. The variant chosen decides which
 * configurator is built.
 */
package com.ixvaza.reader.albelor

import com.ixvaza.cps.others.io.FileWrapperFactory
import com.ixvaza.reader.configuration.ReaderConfigurationBundleFinder
import com.ixvaza.reader.albelor.configuration.AlbeLorConfigurationFactory
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFile
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFiles

/**
 * Because the class is sealed, the three nested classes are its only subtypes, so a when over them
 * needs no else branch; subclasses reach the shared factory through the protected property.
 */
internal sealed class AlbeLorConfigurationFiles(protected val factory: AlbeLorConfigurationFactory) :
    SDKConfigurationFiles() {


    internal class Firmware(private val bundleFile: SDKConfigurationFile,factory: AlbeLorConfigurationFactory) :
        AlbeLorConfigurationFiles(factory) {

        override fun getConfigurator(
            fileWrapperFactory: FileWrapperFactory,
            readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
        ): ReaderConfigurator {
            return factory.createAlbeLorFirmwareConfigurator(bundleFile.asFileWrapper(fileWrapperFactory), readerConfigurationBundleFinder)
        }

    }

    /**
     * Same flow as Firmware, but routed to the combined firmware-and-EMV configurator.
     */
    internal class FirmwareAndEmv(private val bundleFile: SDKConfigurationFile,
                                  factory: AlbeLorConfigurationFactory) : AlbeLorConfigurationFiles(factory){

        override fun getConfigurator(
            fileWrapperFactory: FileWrapperFactory,
            readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
        ): ReaderConfigurator {
            return factory.createAlbeLorFirmwareEmvConfigurator(bundleFile.asFileWrapper(fileWrapperFactory),
                readerConfigurationBundleFinder)
        }

    }
    internal class Emv(
        private val bundleFile: SDKConfigurationFile,
        factory: AlbeLorConfigurationFactory
    ) : AlbeLorConfigurationFiles(factory) {
        override fun getConfigurator(
            fileWrapperFactory: FileWrapperFactory,
            readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
        ): ReaderConfigurator {
            return factory.createAlbeLorEmvConfigurator(bundleFile.asFileWrapper(fileWrapperFactory), readerConfigurationBundleFinder)
        }
    }
}
