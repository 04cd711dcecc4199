/*
 * Builds MutableLiveData holders already set to a loading, success or error Operation, so a caller
 * can return an observable state at once.
 */
package com.ixvaza.cps.utils.operations

import androidx.lifecycle.MutableLiveData

object OperationUtils {

    fun <E, T> getLoadingOperation(): MutableLiveData<Operation<E, T>> {
        val result = MutableLiveData<Operation<E, T>>()
        // postValue hands the value to the main thread later, so reading value right after this
        // returns still gives null until that post runs.
        result.postValue(Operation.Loading())
        return result
    }

    /**
     * The event variants fix the result type to Unit for operations that have no payload.
     */
    fun <E> getLoadingOperationEvent(): MutableLiveData<Operation<E, Unit>> {
        val result = MutableLiveData<Operation<E, Unit>>()
        result.postValue(Operation.Loading())
        return result
    }

    fun <E, T> getSuccessOperation(value: T): MutableLiveData<Operation<E, T>> {
        val result = MutableLiveData<Operation<E, T>>()
        result.postValue(Operation.Success(value))
        return result
    }

    fun <E> getSuccessOperationEvent(): MutableLiveData<Operation<E, Unit>> {
        val result = MutableLiveData<Operation<E, Unit>>()
        result.postValue(Operation.Success.Event())
        return result
    }

    fun <E,T> getErrorOperation(error: E): MutableLiveData<Operation<E, T>> {
        val result = MutableLiveData<Operation<E, T>>()
        result.postValue(Operation.Error(error))
        return result
    }
}
