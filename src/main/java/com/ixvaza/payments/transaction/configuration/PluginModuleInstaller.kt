/*
 * Lets a plugin append its own Koin modules to a mutable module list the caller passes in.
 */
package com.ixvaza.payments.transaction.configuration

import org.koin.core.module.Module

interface PluginModuleInstaller {

    fun install(moduleList: MutableList<Module>)

}
