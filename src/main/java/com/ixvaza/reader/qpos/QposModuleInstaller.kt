/*
 * Plugs the QPOS Koin module, built with the optional PIN texts, into the caller's module list;
 * uninstall does nothing.
 */
package com.ixvaza.reader.qpos

import com.ixvaza.payments.transaction.configuration.ReaderModuleInstaller
import com.ixvaza.reader.qpos.configuration.QposConfigurationFactory
import com.ixvaza.reader.qpos.hardware.QposPinTexts
import org.koin.core.module.Module

class QposModuleInstaller(
    private val pinTexts: QposPinTexts? = null
) : ReaderModuleInstaller {

    /**
     * Each installer gets its own instance, separate from the one QposModuleFactory shares.
     */
    val configurationFactory = QposConfigurationFactory()

    override fun install(moduleList: MutableList<Module>) {
        moduleList.add(QposKoinModule.getModule(pinTexts))
    }

    override fun uninstall() {
    }
}
