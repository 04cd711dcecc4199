/*
 * Requests reader configuration files from outside this class. require publishes a
 * ConfigurationRequired state that carries the abort check and a one-time callback. Files passed
 * to that callback come back through the LiveData that require returned, so observers of
 * configuratorState are the ones that supply the files.
 */
package com.ixvaza.payments.transaction.core.transaction.reader.configuration.step

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ixvaza.cps.utils.function.OneTimeFunction1
import com.ixvaza.cps.utils.general.versionmanager.Version
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfigurationFiles
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfiguratorState
import com.ixvaza.reader.reader.Reader

internal class RequireConfigurationStep(
    val reader: Reader,
    private val isAborted: () -> Boolean,
    private val version: Version
) : ReaderConfigurationStep {
    /**
     * Backing holder for configuratorState; only this class posts to it.
     */
    private val mutableConfiguratorState: MutableLiveData<ReaderConfiguratorState.ConfigurationRequired> =
        MutableLiveData<ReaderConfiguratorState.ConfigurationRequired>()
    val configuratorState: LiveData<ReaderConfiguratorState.ConfigurationRequired>
        get() = mutableConfiguratorState

    override fun canAbort(): Boolean = true

    fun require(): LiveData<ReaderConfigurationFiles> {
        // A new holder is created on each call, so every require gets its own result stream. It
        // stays empty until the callback runs.
        val fileDownloadEvent = MutableLiveData<ReaderConfigurationFiles>()
        // The callback is a OneTimeFunction1 built with version, and it forwards the files with
        // postValue, so they can be supplied from any thread.
        mutableConfiguratorState.postValue(
            ReaderConfiguratorState.ConfigurationRequired(isAborted, OneTimeFunction1<ReaderConfigurationFiles, Unit>(
                version
            ) { configurationFiles -> fileDownloadEvent.postValue(configurationFiles) })
        )
        return fileDownloadEvent
    }
}
