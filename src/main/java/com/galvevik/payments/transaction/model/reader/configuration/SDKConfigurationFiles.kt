/*
 * Base for sets of reader configuration files. It gives subclasses one way to turn an
 * SDKConfigurationFile into a FileWrapper through a supplied factory.
 */
package com.galvevik.payments.transaction.model.reader.configuration

import com.ixvaza.cps.others.io.FileWrapper
import com.ixvaza.cps.others.io.FileWrapperFactory
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfigurationFiles

abstract class SDKConfigurationFiles : ReaderConfigurationFiles {

    protected fun SDKConfigurationFile.asFileWrapper(fileWrapperFactory: FileWrapperFactory): FileWrapper {
        // This when is exhaustive over Source, so adding a Source value will not compile without a
        // new branch here.
        return when (source) {
            SDKConfigurationFile.Source.Asset -> fileWrapperFactory.getAssetFileWrapper(path)
            SDKConfigurationFile.Source.Storage -> fileWrapperFactory.getExternalFileWrapper(path)
        }
    }
}
