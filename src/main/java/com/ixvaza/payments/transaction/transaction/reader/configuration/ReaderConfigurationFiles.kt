/*
 * Single-method contract that turns reader configuration files into a ReaderConfigurator, using a
 * file wrapper factory and a bundle finder supplied by the caller.
 */
package com.ixvaza.payments.transaction.transaction.reader.configuration

import com.ixvaza.cps.others.io.FileWrapperFactory
import com.ixvaza.reader.configuration.ReaderConfigurationBundleFinder
import com.ixvaza.reader.model.configuration.ReaderConfigurator

interface ReaderConfigurationFiles {

    fun getConfigurator(
        fileWrapperFactory: FileWrapperFactory,
        readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
    ): ReaderConfigurator
}
