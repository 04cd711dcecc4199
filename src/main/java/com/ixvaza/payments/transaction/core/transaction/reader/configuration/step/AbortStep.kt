/*
 * Tears down a reader when configuration is abandoned: the reader is reset to idle, then
 * disconnected, and the result is reported as a success event.
 */
package com.ixvaza.payments.transaction.core.transaction.reader.configuration.step

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ixvaza.cps.utils.operations.mapWhenCompleted
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.switchMapWhenCompleted
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.Reader

internal data class AbortStep(val reader: Reader?) : ReaderConfigurationStep {
    override fun canAbort(): Boolean = false

    fun abort(): LiveData<Operation<ReaderError, Unit>> {
        // With a null reader the safe-call chain yields null, so the elvis branch returns a
        // LiveData that already holds Success.Event, and callers see the same success shape either
        // way.
        return reader?.resetToIdle()?.switchMapWhenCompleted { reader.disconnect() }
            ?.mapWhenCompleted { Operation.Success.Event() }
            ?: MutableLiveData<Operation<ReaderError, Unit>>(Operation.Success.Event())
    }
}
