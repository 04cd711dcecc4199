package com.ixvaza.payments.transaction.core.transaction.card.step.prepareForProcess

import androidx.lifecycle.LiveData
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.mapOperationWhenSuccess
import com.ixvaza.cps.utils.operations.mapValueWhenSuccess
import com.ixvaza.cps.utils.operations.mapWhenError
import com.ixvaza.cps.utils.operations.switchMapWhenError
import com.ixvaza.cps.utils.operations.switchMapWhenSuccess
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.reader.reader.ReaderStatus

class PrepareForProcessingStep(val configurableReader: ConfigurableReader) : TransactionStep {

    override fun canAbort(): Boolean = true

    /**
     * A reader left busy by an earlier attempt (a rejected confirmation, an online or card error)
     * is reset to idle first. When preparation fails the reader is reset too, and the original
     * error is reported whatever the reset gives.
     */
    fun prepareForProcessing(): LiveData<Operation<PrepareForProcessingError, ConfigurableReader>> {
        val reader = configurableReader.reader
        val prepared = if (reader.lastStatus is ReaderStatus.Connected.Idle) {
            prepare()
        } else {
            reader.resetToIdle().switchMapWhenSuccess { prepare() }
        }
        return prepared
            .switchMapWhenError { error ->
                reader.resetToIdle()
                    .mapWhenError(ReaderErrorToOperation(error, this))
                    .mapOperationWhenSuccess(UnitToErrorOperation(error, this))
            }
            .mapValueWhenSuccess { configurableReader }
    }

    private fun prepare() = configurableReader.reader.prepareForProcessing(configurableReader.configuration)

    override fun toString(): String = PrepareForProcessingStep::class.simpleName.toString()
}
