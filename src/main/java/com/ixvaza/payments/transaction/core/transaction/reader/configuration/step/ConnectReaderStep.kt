/*
 * Connects a reader and, on success, passes that same reader on as the operation's value so the
 * next step can use it.
 */
package com.ixvaza.payments.transaction.core.transaction.reader.configuration.step

import androidx.lifecycle.LiveData

import com.ixvaza.cps.utils.operations.mapValueWhenSuccess
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.Reader

internal class ConnectReaderStep(val reader: Reader) : ReaderConfigurationStep {
    override fun canAbort(): Boolean = true

    fun connect(): LiveData<Operation<ReaderError, Reader>> {
        // The success value of connect is replaced with the reader itself, while errors keep their
        // ReaderError.
        return reader.connect()
            .mapValueWhenSuccess { reader }
    }
}
