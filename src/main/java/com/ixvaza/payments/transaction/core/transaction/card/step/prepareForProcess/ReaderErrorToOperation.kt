/*
 * Adapts a reader-error callback into a failed PrepareForProcessingError operation, so a failure
 * branch of the prepare-for-processing chain can be completed with the step's reader attached.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.prepareForProcess

import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.operation.ReaderError

internal class ReaderErrorToOperation(
    private val error: ReaderError,
    private val step: PrepareForProcessingStep
) : Function1<ReaderError, Operation<PrepareForProcessingError, Unit>> {
    /**
     * Always yields an error built from the constructor's error, with the step's reader.
     */
    override fun invoke(readerError: ReaderError): Operation<PrepareForProcessingError, Unit> {
        // The step's configurableReader is read when the function is invoked, not when it is
        // constructed.
        return Operation.Error(
            PrepareForProcessingError(
                readerError = error,
                configurableReader = step.configurableReader
            )
        )
    }
}
