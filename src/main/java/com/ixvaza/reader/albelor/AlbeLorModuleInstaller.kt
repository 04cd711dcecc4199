/*
 * Adds the AlbeLor bindings to a host's module list; uninstall holds no state to undo.
 */
package com.ixvaza.reader.albelor

import com.ixvaza.payments.transaction.configuration.ReaderModuleInstaller
import org.koin.core.module.Module

class AlbeLorModuleInstaller : ReaderModuleInstaller {
    override fun install(moduleList: MutableList<Module>) {
        moduleList.add(AlbeLorKoinModule.module)
    }

    override fun uninstall() {
        // Nothing to remove
    }
}
