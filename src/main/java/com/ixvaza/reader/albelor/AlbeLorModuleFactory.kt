package com.ixvaza.reader.albelor

import com.ixvaza.payments.transaction.configuration.ReaderModuleInstaller
import com.ixvaza.reader.albelor.configuration.AlbeLorConfigurationFactory

object AlbeLorModuleFactory {
    /**
     * Shared by every SDKAlbeLorReader configuration file, and separate from the instances Koin
     * creates.
     */
    val configurationFactory = AlbeLorConfigurationFactory()
    fun createModuleInstaller(): ReaderModuleInstaller = AlbeLorModuleInstaller()
}
