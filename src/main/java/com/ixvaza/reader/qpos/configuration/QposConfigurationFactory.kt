/*
 * Builds ReaderConfigurator instances for QPOS readers. Each single-purpose method wraps a new
 * QposConfigurationBundleHandler around the given bundle file and finder. The combined methods put
 * a firmware configurator and an EMV configurator into a ReaderConfigurationComposite. The factory
 * holds no state, so every call creates new handlers and configurators.
 */
package com.ixvaza.reader.qpos.configuration

import com.ixvaza.cps.others.io.FileWrapper
import com.ixvaza.reader.configuration.ReaderConfigurationBundleFinder
import com.ixvaza.reader.model.configuration.ReaderConfigurationComposite
import com.ixvaza.reader.model.configuration.ReaderConfigurator

class QposConfigurationFactory {

    /**
     * The returned configurators are internal classes, so callers reach them only through the
     * ReaderConfigurator interface.
     */
    fun createQposEmvBinConfigurator(
        bundleFile: FileWrapper,
        readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
    ): ReaderConfigurator {
        val bundleHandler = QposConfigurationBundleHandler(bundleFile, readerConfigurationBundleFinder)
        return QposEmvBinConfigurator(bundleHandler)
    }

    fun createQposEmvXmlConfigurator(
        bundleFile: FileWrapper,
        readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
    ): ReaderConfigurator {
        val bundleHandler = QposConfigurationBundleHandler(bundleFile, readerConfigurationBundleFinder)
        return QposEmvXmlConfigurator(bundleHandler)
    }

    fun createQposFirmwareConfigurator(
        bundleFile: FileWrapper,
        readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
    ): ReaderConfigurator {
        val bundleHandler = QposConfigurationBundleHandler(bundleFile, readerConfigurationBundleFinder)
        return QposFirmwareConfigurator(bundleHandler)
    }

    /**
     * bundleFile feeds the firmware lookup, and emvBundleFile feeds the EMV bin lookup.
     */
    fun createQposPosFirmwareEmvBinConfigurator(
        bundleFile: FileWrapper,
        emvBundleFile: FileWrapper,
        readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
    ): ReaderConfigurator {
        // The firmware configurator is listed before the EMV bin one. Each reads its own bundle
        // file (they may be the same one) through separate handlers.
        return ReaderConfigurationComposite(
            listOf(
                createQposFirmwareConfigurator(bundleFile, readerConfigurationBundleFinder),
                createQposEmvBinConfigurator(emvBundleFile, readerConfigurationBundleFinder)
            )
        )
    }

    /**
     * Same layout as the bin variant, but the EMV XML configurator comes second; firmware stays
     * first in the list.
     */
    fun createQposPosFirmwareEmvXmlConfigurator(
        bundleFile: FileWrapper,
        emvBundleFile: FileWrapper,
        readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
    ): ReaderConfigurator {
        return ReaderConfigurationComposite(
            listOf(
                createQposFirmwareConfigurator(bundleFile, readerConfigurationBundleFinder),
                createQposEmvXmlConfigurator(emvBundleFile, readerConfigurationBundleFinder)
            )
        )
    }
}
