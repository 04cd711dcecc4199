/*
 * Asks for the device a card transaction will use. Each require() call posts a fresh
 * DeviceRequired state on transactionState and returns a new LiveData. The state holds a
 * OneTimeFunction1 that is built from the step's version around a DevicePublisher aimed at that
 * LiveData.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.requireDevice

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.utils.function.OneTimeFunction1
import com.ixvaza.cps.utils.general.versionmanager.Version
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.payments.transaction.model.ConfigurableDevice
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState

class RequireDeviceStep(
    private val isTxAborted: () -> Boolean,
    private val version: Version,
    private val logContextFactory: LogContextFactory
) : TransactionStep {
    private val mutableTransactionState = MutableLiveData<CardTransactionState.DeviceRequired>()
    val transactionState: LiveData<CardTransactionState.DeviceRequired>
        get() = mutableTransactionState

    override fun canAbort(): Boolean = true

    /**
     * Nothing is emitted until an observer of transactionState provides the device.
     */
    fun require(): LiveData<ConfigurableDevice> {
        val device = MutableLiveData<ConfigurableDevice>()
        // postValue lets require() run on any thread. If two calls post before the main thread
        // runs, observers get only the later state.
        mutableTransactionState.postValue(
            CardTransactionState.DeviceRequired(
                isTxAborted,
                OneTimeFunction1(version, DevicePublisher(device)),
                logContextFactory
            )
        )
        // Each call returns its own LiveData, so a device given to an earlier state never reaches
        // this one.
        return device
    }

    override fun toString(): String = RequireDeviceStep::class.simpleName.toString()
}
