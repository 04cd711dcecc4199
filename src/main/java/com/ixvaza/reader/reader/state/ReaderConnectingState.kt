package com.ixvaza.reader.reader.state

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.reader.reader.ReaderStatus

/**
 * While the connection and the first info request run, every operation is refused.
 */
internal class ReaderConnectingState(private val device: Device) : ReaderState {
    override val status: ReaderStatus
        get() = ReaderStatus.Connecting(device)
}
