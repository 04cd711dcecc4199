/*
 * Represents the abort stage of a card transaction as a TransactionStep that holds an optional
 * reader. It chains the reader calls into one LiveData operation.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.abort

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.mapWhenCompleted
import com.ixvaza.cps.utils.operations.switchMapWhenCompleted
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.Reader

data class AbortStep(
    val reader: Reader?
) : TransactionStep {

    override fun canAbort(): Boolean = false

    // Resets the reader to idle, then disconnects it; without a reader the abort succeeds at once.
    fun abort(): LiveData<Operation<ReaderError, Unit>> {
        // The elvis operator returns early with an already completed success, so a null reader
        // means no reader call is made.
        val resetToIdle: LiveData<Operation<ReaderError, Unit>> = reader?.resetToIdle() ?: return MutableLiveData(
            Operation.Success.Event()
        )

        // reader is smart-cast to non-null here because the early return already handled null;
        // disconnect starts only once resetToIdle completes.
        val disconnect = resetToIdle.switchMapWhenCompleted { reader.disconnect() }

        // When disconnect completes, its result is replaced by a plain Success event.
        return disconnect.mapWhenCompleted { Operation.Success.Event() }
    }
}
