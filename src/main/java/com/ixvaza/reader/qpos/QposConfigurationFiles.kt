/*
 * Models which QPOS configuration files an SDK update carries, and turns each combination into a
 * ReaderConfigurator. Every concrete class holds its files plus a QposConfigurationFactory. Its
 * getConfigurator wraps each file through the given FileWrapperFactory, then hands the wrappers
 * and the bundle finder to the matching factory method. The private constructors let only the
 * nested classes extend each branch, so the set of combinations is closed: firmware only, EMV only
 * as binary or XML, and firmware with EMV as binary or XML.
 */
package com.ixvaza.reader.qpos

import com.ixvaza.cps.others.io.FileWrapperFactory
import com.ixvaza.reader.configuration.ReaderConfigurationBundleFinder
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.qpos.configuration.QposConfigurationFactory
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFile
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFiles

/**
 * factory is protected so every nested subclass can reach the shared QposConfigurationFactory.
 */
abstract class QposConfigurationFiles private constructor(protected val factory: QposConfigurationFactory) :
    SDKConfigurationFiles() {

    /**
     * Firmware alone, whose single file goes to createQposFirmwareConfigurator.
     */
    class Firmware(
        private val firmwareFile: SDKConfigurationFile,
        factory: QposConfigurationFactory
    ) :
        QposConfigurationFiles(factory) {
        override fun getConfigurator(
            fileWrapperFactory: FileWrapperFactory,
            readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
        ): ReaderConfigurator =
            factory.createQposFirmwareConfigurator(
                firmwareFile.asFileWrapper(fileWrapperFactory),
                readerConfigurationBundleFinder
            )
    }

    /**
     * EMV settings without firmware, in binary or XML form.
     */
    abstract class Emv private constructor(factory: QposConfigurationFactory) :
        QposConfigurationFiles(factory) {

        /**
         * Wraps one binary EMV bundle file for createQposEmvBinConfigurator.
         */
        class Bin(private val bundleFile: SDKConfigurationFile, factory: QposConfigurationFactory) :
            Emv(factory) {
            override fun getConfigurator(
                fileWrapperFactory: FileWrapperFactory,
                readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
            ): ReaderConfigurator =
                factory.createQposEmvBinConfigurator(
                    bundleFile.asFileWrapper(fileWrapperFactory),
                    readerConfigurationBundleFinder
                )
        }

        /**
         * Same shape as Bin, but the file goes to the XML configurator.
         */
        class Xml(
            private val bundleFile: SDKConfigurationFile,
            factory: QposConfigurationFactory
        ) : Emv(factory) {
            override fun getConfigurator(
                fileWrapperFactory: FileWrapperFactory,
                readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
            ): ReaderConfigurator =
                factory.createQposEmvXmlConfigurator(
                    bundleFile.asFileWrapper(fileWrapperFactory),
                    readerConfigurationBundleFinder
                )
        }
    }

    /**
     * Holds the firmware file under the name bundleFile, which both subclasses pass as the first
     * wrapper to their factory method.
     */
    abstract class FirmwareAndEmv private constructor(
        protected val bundleFile: SDKConfigurationFile,
        factory: QposConfigurationFactory
    ) :
        QposConfigurationFiles(factory) {

        /**
         * Takes firmware plus separate EMV app and CA key binaries.
         */
        class Bins(
            firmwareFile: SDKConfigurationFile,
            private val qposEmvAppCfg: SDKConfigurationFile,
            private val qposEmvCapkCfg: SDKConfigurationFile,
            factory: QposConfigurationFactory
        ) : FirmwareAndEmv(
            firmwareFile,
            factory
        ) {
            // A bundle's APPCAPKPAIR entry names the app and CA keys files together, so the pair is
            // looked up in qposEmvAppCfg's bundle.
            override fun getConfigurator(
                fileWrapperFactory: FileWrapperFactory,
                readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
            ): ReaderConfigurator =
                factory.createQposPosFirmwareEmvBinConfigurator(
                    bundleFile.asFileWrapper(fileWrapperFactory),
                    qposEmvAppCfg.asFileWrapper(fileWrapperFactory),
                    readerConfigurationBundleFinder
                )
        }

        /**
         * Firmware plus one EMV XML file, which is wrapped second, after the firmware.
         */
        class Xml(
            firmwareFile: SDKConfigurationFile,
            private val qposEmvXmlCfg: SDKConfigurationFile,
            factory: QposConfigurationFactory
        ) : FirmwareAndEmv(firmwareFile, factory) {

            /**
             * Each call wraps the files anew through the given factory, and nothing is cached
             * between calls.
             */
            override fun getConfigurator(
                fileWrapperFactory: FileWrapperFactory,
                readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
            ): ReaderConfigurator =
                factory.createQposPosFirmwareEmvXmlConfigurator(
                    bundleFile.asFileWrapper(fileWrapperFactory),
                    qposEmvXmlCfg.asFileWrapper(fileWrapperFactory),
                    readerConfigurationBundleFinder
                )
        }
    }
}
