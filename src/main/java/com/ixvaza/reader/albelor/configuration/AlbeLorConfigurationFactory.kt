/*
 * Builds ReaderConfigurator instances for AlbeLor readers, each backed by a new
 * AlbeLorConfigurationBundleHandler over the given bundle and finder.
 */
package com.ixvaza.reader.albelor.configuration

import com.ixvaza.cps.others.io.FileWrapper
import com.ixvaza.reader.configuration.ReaderConfigurationBundleFinder
import com.ixvaza.reader.model.configuration.ReaderConfigurationComposite
import com.ixvaza.reader.model.configuration.ReaderConfigurator

class AlbeLorConfigurationFactory {

    fun createAlbeLorEmvConfigurator(bundleFile: FileWrapper, readerConfigurationBundleFinder: ReaderConfigurationBundleFinder): ReaderConfigurator {
        return AlbeLorEmvConfigurator(AlbeLorConfigurationBundleHandler(bundleFile, readerConfigurationBundleFinder))
    }

    /**
     * Same wiring as the EMV factory method, with the firmware configurator in place of the EMV
     * one.
     */
    fun createAlbeLorFirmwareConfigurator(bundleFile: FileWrapper, readerConfigurationBundleFinder: ReaderConfigurationBundleFinder): ReaderConfigurator {
        return AlbeLorFirmwareConfigurator(AlbeLorConfigurationBundleHandler(bundleFile, readerConfigurationBundleFinder))
    }

    /**
     * Combines both configurators in one ReaderConfigurationComposite, with firmware listed before
     * EMV; each child gets its own handler instance, though both read the same bundle file.
     */
    fun createAlbeLorFirmwareEmvConfigurator(bundleFile: FileWrapper, readerConfigurationBundleFinder: ReaderConfigurationBundleFinder): ReaderConfigurator {
        return ReaderConfigurationComposite(listOf(createAlbeLorFirmwareConfigurator(bundleFile, readerConfigurationBundleFinder),
                createAlbeLorEmvConfigurator(bundleFile, readerConfigurationBundleFinder)))

    }
}
