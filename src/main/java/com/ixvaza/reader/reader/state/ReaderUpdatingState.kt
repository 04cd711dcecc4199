/*
 * State while a configurator runs: status reports UpdatingConfiguration with the device, the
 * ReaderInfo and the running ReaderConfigurator, and no operation is overridden.
 */
package com.ixvaza.reader.reader.state

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.reader.ReaderStatus

/**
 * While a configurator runs on the reader, every operation is refused.
 */
internal class ReaderUpdatingState(
    private val device: Device,
    private val readerInfo: ReaderInfo,
    private val configurator: ReaderConfigurator
) : ReaderState {
    /**
     * Status is rebuilt on each read.
     */
    override val status: ReaderStatus
        get() = ReaderStatus.Connected.UpdatingConfiguration(device, readerInfo, configurator)
}
