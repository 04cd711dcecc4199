/*
 * Pairs extra Koin modules with a core reader installer. install appends those modules, in list
 * order, to the list SDKPayments hands to Koin.
 */
package com.galvevik.payments.transaction.configuration

import com.ixvaza.payments.transaction.configuration.ReaderModuleInstaller
import org.koin.core.module.Module

class SDKReaderInstaller(
    private val modules: List<Module>,
    internal val readerModuleInstaller: ReaderModuleInstaller
) {

    constructor(readerModuleInstaller: ReaderModuleInstaller) : this(emptyList(), readerModuleInstaller)

    internal fun install(moduleList: MutableList<Module>) {
        modules.forEach {
            moduleList.add(it)
        }
    }
}
