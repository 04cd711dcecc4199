/*
 * Pairs extra Koin modules with a core plugin installer. install appends those modules, in list
 * order, to the list SDKPayments hands to Koin.
 */
package com.galvevik.payments.transaction.configuration

import com.ixvaza.payments.transaction.configuration.PluginModuleInstaller
import org.koin.core.module.Module

class SDKPluginInstaller(
    private val modules: List<Module>,
    internal val pluginModuleInstaller: PluginModuleInstaller
) {

    constructor(pluginModuleInstaller: PluginModuleInstaller) : this(emptyList(), pluginModuleInstaller)

    internal fun install(moduleList: MutableList<Module>) {
        modules.forEach {
            moduleList.add(it)
        }
    }
}
