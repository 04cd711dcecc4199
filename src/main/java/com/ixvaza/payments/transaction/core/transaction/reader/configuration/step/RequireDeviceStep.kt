/*
 * Requests a device from outside this class. require publishes a DeviceRequired state carrying the
 * abort check and a one-time callback. The device given to that callback is emitted by the
 * LiveData that require returned.
 */
package com.ixvaza.payments.transaction.core.transaction.reader.configuration.step

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.utils.function.OneTimeFunction1
import com.ixvaza.cps.utils.general.versionmanager.Version
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfiguratorState

internal class RequireDeviceStep(
    private val isAborted: () -> Boolean,
    private val version: Version
) : ReaderConfigurationStep {
    private val mutableConfiguratorState: MutableLiveData<ReaderConfiguratorState.DeviceRequired> =
        MutableLiveData<ReaderConfiguratorState.DeviceRequired>()
    val configuratorState: LiveData<ReaderConfiguratorState.DeviceRequired>
        get() = mutableConfiguratorState

    override fun canAbort(): Boolean = true

    fun require(): LiveData<Device> {
        // A fresh holder is made per call; the returned LiveData stays empty until the callback
        // supplies a device.
        val deviceEvent = MutableLiveData<Device>()
        // postValue works off the main thread. If two states are posted before dispatch, observers
        // receive only the latest one.
        mutableConfiguratorState.postValue(
            ReaderConfiguratorState.DeviceRequired(isAborted, OneTimeFunction1<Device, Unit>(
                version
            ) { device -> deviceEvent.postValue(device) })
        )
        return deviceEvent
    }
}
