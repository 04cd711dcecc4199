/*
 * Maps an AbortStep to the LiveData returned by its abort(), so callers get the reader's abort
 * result as an observable stream.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import androidx.lifecycle.LiveData
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.payments.transaction.core.transaction.card.step.abort.AbortStep
import com.ixvaza.reader.model.operation.ReaderError

internal object AbortStepSource: (AbortStep) -> LiveData<Operation<ReaderError, Unit>> {
    override fun invoke(step: AbortStep) = step.abort()
}
