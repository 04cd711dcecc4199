/*
 * Connected-and-idle state of the reader state machine: status reports Connected.Idle with the
 * device and the ReaderInfo held since construction, and each operation accepted here is handed to
 * the ReaderStateListener together with that ReaderInfo, which returns the LiveData the caller
 * observes. Operations not overridden here use ReaderState's own implementations.
 */
package com.ixvaza.reader.reader.state

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.ReaderStatus

/**
 * Connected and doing nothing: the reader can be asked for its info, configured, prepared for a
 * transaction or disconnected. A card wait needs preparing first.
 */
internal class ReaderIdleState(
    private val listener: ReaderStateListener,
    private val device: Device,
    private val readerInfo: ReaderInfo
) : ReaderState {
    /**
     * A getter, so each read builds a new Idle status from the same device and info.
     */
    override val status: ReaderStatus
        get() = ReaderStatus.Connected.Idle(device, readerInfo)

    override fun updateInfo(): LiveData<Operation<ReaderError, Unit>> = listener.doUpdateInfo(readerInfo)

    override fun configureWithConfigurator(configurator: ReaderConfigurator): LiveData<Operation<ReaderError, Unit>> =
        listener.doConfigureWithConfigurator(configurator, readerInfo)

    override fun prepareForProcessing(readerConfiguration: ReaderConfiguration): LiveData<Operation<ReaderError, Unit>> =
        listener.doPrepareForProcessing(readerInfo, readerConfiguration)

    override fun disconnect(): LiveData<Operation<ReaderError, Unit>> = listener.doDisconnect(readerInfo)

    /**
     * Reset is accepted even though the reader is already idle; the listener still gets the info.
     */
    override fun resetToIdle(): LiveData<Operation<ReaderError, Unit>> = listener.doResetToIdle(readerInfo)
}
