/*
 * Resets the reader to idle, then disconnects it, and emits the fixed result value once that chain
 * ends, whether it failed or succeeded. The step can't be aborted. readerState is set to
 * NotConnected when the result is emitted.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.disconnectReader

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.switchMapWhenCompleted
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.Reader
import com.ixvaza.reader.reader.ReaderStatus

internal class DisconnectReaderStep<T>(
    private val result: T,
    private val reader: Reader,
) : TransactionStep {
    private val mutableReaderState = MutableLiveData<ReaderStatus?>()
    val readerState: LiveData<ReaderStatus?> = mutableReaderState

    override fun canAbort(): Boolean = false

    /**
     * Each call starts a new reset-then-disconnect chain and returns a new MediatorLiveData, which
     * forwards updates only while it has an active observer.
     */
    fun disconnect(): LiveData<T> {
        val disconnectLiveData = reader
            .resetToIdle()
            .switchMapWhenCompleted { reader.disconnect() }

        return MediatorLiveData<T>().also { mediatorLiveData ->
            mediatorLiveData.addSource(disconnectLiveData) {
                onDisconnectCompleted(mediatorLiveData, it)
            }
        }
    }

    private fun onDisconnectCompleted(
        target: MediatorLiveData<T>,
        operation: Operation<ReaderError, Unit>?
    ) {
        // Error and Success both end the step, so the result is emitted either way; null and any
        // other state are ignored.
        when (operation) {
            is Operation.Error, is Operation.Success -> {
                // postValue is delivered later on the main thread, so readerState observers may
                // see NotConnected after target already holds the result.
                mutableReaderState.postValue(ReaderStatus.NotConnected)
                target.value = result
            }

            else -> Unit
        }
    }
}
