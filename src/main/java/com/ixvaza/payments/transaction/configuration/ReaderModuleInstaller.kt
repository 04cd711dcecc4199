/*
 * Lets a reader append its Koin modules to a passed-in list, and exposes an uninstall step.
 */
package com.ixvaza.payments.transaction.configuration

import org.koin.core.module.Module

interface ReaderModuleInstaller {

    fun install(moduleList: MutableList<Module>)

    fun uninstall()
}
