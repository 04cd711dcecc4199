/*
 * Builds LiveData that holds a reader Operation in a loading, success or error state, for callers
 * to observe.
 */
package com.ixvaza.reader.model.operation

import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.utils.operations.Operation

object ReaderOperationUtils {
    /**
     * postValue hands the value to the main thread, so value reads null until that runs.
     */
    fun <T> getLoadingOperation() = MutableLiveData<Operation<ReaderError, T>>().apply { postValue(Operation.Loading()) }
    fun <T> getSuccessOperation(value: T) = MutableLiveData<Operation<ReaderError, T>>().apply { postValue(Operation.Success(value)) }
    fun <T> getErrorOperation(errorType: ReaderErrorType) =
        MutableLiveData<Operation<ReaderError, T>>().apply {
            // The message is the constant's name, so HardwareCanceled yields "HardwareCanceled"
            // rather than its message "Cancelled".
            postValue(Operation.Error(ReaderError(errorType, errorType.toString())))
        }

    fun <T> getErrorOperation(errorType: ReaderErrorType, message: String) =
        MutableLiveData<Operation<ReaderError, T>>().apply {
            postValue(Operation.Error(ReaderError(errorType, message)))
        }

    fun getLoadingOperationEvent() = MutableLiveData<Operation<ReaderError, Unit>>().apply { postValue(Operation.Loading()) }
    /**
     * Reports success for actions that have no payload.
     */
    fun getSuccessOperationEvent() = MutableLiveData<Operation<ReaderError, Unit>>().apply { postValue(Operation.Success.Event()) }
}
