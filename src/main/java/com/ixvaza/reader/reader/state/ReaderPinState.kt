package com.ixvaza.reader.reader.state

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.ReaderStatus

/**
 * State while the cardholder enters the PIN on the reader. Only a reset is accepted, which stops
 * the reader's process.
 */
internal class ReaderPinState(
    private val listener: ReaderStateListener,
    private val device: Device,
    private val readerInfo: ReaderInfo,
    private val cardReadMode: CardReadMode
) : ReaderState {
    override val status: ReaderStatus
        get() = ReaderStatus.Connected.Processing.Pin(device, readerInfo, cardReadMode)

    override fun resetToIdle(): LiveData<Operation<ReaderError, Unit>> = listener.doStopEmvAndResetToIdle(readerInfo)
}
