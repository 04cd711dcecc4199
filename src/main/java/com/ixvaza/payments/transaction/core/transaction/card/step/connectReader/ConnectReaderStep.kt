/*
 * Connects the transaction's reader and, on success, hands the same ConfigurableReader on to the
 * next step, so the configuration chosen earlier travels with it. Only the success value is
 * mapped; failures arrive as the reader's own ReaderError. The step can always be aborted.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.connectReader

import androidx.lifecycle.LiveData
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.mapValueWhenSuccess
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.reader.model.operation.ReaderError

class ConnectReaderStep(val configurableReader: ConfigurableReader) : TransactionStep {

    override fun canAbort(): Boolean = true

    /**
     * On success the same configurable reader is emitted, for the next step.
     */
    fun connect(): LiveData<Operation<ReaderError, ConfigurableReader>> =
        configurableReader.reader.connect().mapValueWhenSuccess { configurableReader }

    override fun toString(): String = ConnectReaderStep::class.simpleName.toString()
}
