/*
 * Wraps a reader's disconnect call as a step that cannot be aborted, returning the reader's
 * operation LiveData unchanged.
 */
package com.ixvaza.payments.transaction.core.transaction.reader.configuration.step

import androidx.lifecycle.LiveData

import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.Reader

internal class DisconnectStep(val reader: Reader) : ReaderConfigurationStep {
    override fun canAbort(): Boolean = false

    fun disconnect(): LiveData<Operation<ReaderError, Unit>> {
        return reader.disconnect()
    }
}
