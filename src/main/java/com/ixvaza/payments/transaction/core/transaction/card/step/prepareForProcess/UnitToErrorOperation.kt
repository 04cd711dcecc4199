package com.ixvaza.payments.transaction.core.transaction.card.step.prepareForProcess

import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.operation.ReaderError

internal class UnitToErrorOperation(
    private val error: ReaderError,
    private val step: PrepareForProcessingStep
) : Function1<Unit, Operation<PrepareForProcessingError, Unit>> {
    /**
     * Turns a successful Unit into a failure: every call yields an error carrying the stored
     * reader error and the step's reader.
     */
    override fun invoke(unit: Unit): Operation<PrepareForProcessingError, Unit> {
        return Operation.Error(
            PrepareForProcessingError(
                readerError = error,
                configurableReader = step.configurableReader
            )
        )
    }
}
