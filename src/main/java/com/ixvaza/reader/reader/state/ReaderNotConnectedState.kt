/*
 * Starting state before any link exists: status reports NotConnected, and connect is handed to the
 * listener, which returns the LiveData of the attempt.
 */
package com.ixvaza.reader.reader.state

import androidx.lifecycle.LiveData
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.ReaderStatus

/**
 * Only connect is accepted.
 */
internal class ReaderNotConnectedState(private val listener: ReaderStateListener) : ReaderState {
    override val status: ReaderStatus
        get() = ReaderStatus.NotConnected

    override fun connect(): LiveData<Operation<ReaderError, Unit>> = listener.doConnect()
}
