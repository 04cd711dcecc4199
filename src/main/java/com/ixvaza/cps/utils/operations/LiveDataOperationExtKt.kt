/*
 * Extension functions for LiveData streams of Operation values, which move through Loading and end
 * in Success or Error. Each private helper takes one operation and picks a branch by its state.
 * The public map and switchMap variants run those helpers through Transformations, while
 * isLoading, onComplete, onError and onSuccess feed a MediatorLiveData that extracts one aspect of
 * each state. The observe helpers and asHotStream attach with observeForever and detach themselves
 * on a terminal state. The set and post helpers write states into a MutableLiveData, which chains
 * built with these helpers then react to.
 */
package com.ixvaza.cps.utils.operations

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations

/**
 * Only Loading is replaced, by calling map; Success and Error are rebuilt as new instances
 * carrying the same value or error, which also lets the result's type differ from the input
 * instance.
 */
private fun <E, T> mapLoading(
    map: () -> Operation<E, T>, operation: Operation<E, T>
): Operation<E, T> = when (operation) {
    is Operation.Success -> Operation.Success(operation.value)
    is Operation.Error -> Operation.Error(operation.error)
    is Operation.Loading -> map.invoke()
}

/**
 * Rewraps Error and Loading as new instances so their success type can change from TIn to TOut,
 * which the original instances could not do.
 */
private fun <E, TIn, TOut> mapSuccess(
    successMap: (TIn) -> Operation<E, TOut>, operation: Operation<E, TIn>
): Operation<E, TOut> = when (operation) {
    is Operation.Success -> successMap.invoke(operation.value)
    is Operation.Error -> Operation.Error(operation.error)
    is Operation.Loading -> Operation.Loading()
}

/**
 * The flag is true only while the latest operation is Loading, so both Success and Error set it
 * back to false.
 */
private fun <E, T> setLoadingFlag(
    mediator: MediatorLiveData<Boolean>, operation: Operation<E, T>
) {
    mediator.value = operation is Operation.Loading
}

/**
 * Observes the source forever until it completes, so it keeps running without other observers.
 */
fun <E, T> LiveData<Operation<E, T>>.asHotStream(): LiveData<Operation<E, T>> {
    // The observer stays registered through every Loading and null emission and detaches itself on
    // the first Success or Error; a source that never reaches either stays observed forever.
    observeForever(object : Observer<Operation<E, T>> {
        override fun onChanged(operation: Operation<E, T>?) {
            when (operation) {
                is Operation.Success, is Operation.Error -> removeObserver(this)
                is Operation.Loading, null -> Unit
            }
        }
    })
    // Returns the same LiveData rather than a copy, so callers keep chaining on the now-active
    // source.
    return this
}

/**
 * Switch counterpart of mapLoading: terminal states become new single-value streams from
 * OperationUtils, and only Loading yields the LiveData built by map.
 */
private fun <E, T> switchLoading(
    map: () -> LiveData<Operation<E, T>>, operation: Operation<E, T>
): LiveData<Operation<E, T>> = when (operation) {
    is Operation.Success -> OperationUtils.getSuccessOperation(operation.value)
    is Operation.Error -> OperationUtils.getErrorOperation(operation.error)
    is Operation.Loading -> map.invoke()
}

private fun <EIn, EOut, T> mapErrorValue(
    map: (EIn) -> EOut, operation: Operation<EIn, T>
): Operation<EOut, T> = when (operation) {
    is Operation.Success -> Operation.Success(operation.value)
    is Operation.Error -> Operation.Error(map.invoke(operation.error))
    is Operation.Loading -> Operation.Loading()
}

/**
 * Loading returns without writing, so the mediator emits Unit only once a Success or Error
 * arrives.
 */
private fun setCompletedFlag(
    mediator: MediatorLiveData<Unit>, operation: Operation<*, *>
) {
    when (operation) {
        is Operation.Success -> mediator.value = Unit
        is Operation.Error -> mediator.value = Unit
        is Operation.Loading -> return
    }
}

/**
 * func runs at once when before is called, not when the returned LiveData gets observed, so its
 * side effect happens even if nothing subscribes.
 */
fun <E> before(func: () -> Unit): LiveData<Operation<E, Unit>> {
    func.invoke()
    return OperationUtils.getSuccessOperationEvent()
}

/**
 * The whole terminal operation goes to map so it can turn an Error into a Success or the reverse,
 * while Loading becomes a fresh Loading of the output type.
 */
private fun <E, T, EOut, TOut> mapCompleted(
    map: (Operation<E, T>) -> Operation<EOut, TOut>,
    operation: Operation<E, T>
): Operation<EOut, TOut> = when (operation) {
    is Operation.Success -> map.invoke(operation)
    is Operation.Error -> map.invoke(operation)
    is Operation.Loading -> Operation.Loading()
}

private fun <E, T> setErrorValue(
    mediator: MediatorLiveData<E>, operation: Operation<E, T>
) {
    when (operation) {
        is Operation.Success -> Unit
        is Operation.Error -> mediator.value = operation.error
        is Operation.Loading -> Unit
    }
}

/**
 * Unlike mapErrorValue, map returns a full Operation here, so an error can be recovered into a
 * Success.
 */
private fun <EIn, EOut, T> mapError(
    map: (EIn) -> Operation<EOut, T>, operation: Operation<EIn, T>
): Operation<EOut, T> = when (operation) {
    is Operation.Success -> Operation.Success(operation.value)
    is Operation.Error -> map.invoke(operation.error)
    is Operation.Loading -> Operation.Loading()
}

private fun <E, T> setSuccessValue(
    mediator: MediatorLiveData<T>, operation: Operation<E, T>
) {
    when (operation) {
        is Operation.Success -> mediator.value = operation.value
        is Operation.Error -> Unit
        is Operation.Loading -> Unit
    }
}

/**
 * func sees each Success or Error and the operation passes on unchanged; Loading emissions skip
 * func and pass on as new Loading instances.
 */
fun <E, T> LiveData<Operation<E, T>>.doWhenCompleted(
    func: (Operation<E, T>) -> Unit
): LiveData<Operation<E, T>> = mapWhenCompleted {
    func(it)
    it
}

/**
 * Built on switchMap, so each Error calls func and is then re-emitted through a new error stream
 * holding the same error.
 */
fun <E, T> LiveData<Operation<E, T>>.doWhenError(
    func: (E) -> Unit
): LiveData<Operation<E, T>> = switchMapWhenError {
    func.invoke(it)
    OperationUtils.getErrorOperation(it)
}

/**
 * func runs on each Loading emission, and a fresh loading stream takes that emission's place
 * downstream.
 */
fun <E, T> LiveData<Operation<E, T>>.doWhenLoading(
    func: () -> Unit
): LiveData<Operation<E, T>> = switchMapWhenLoading {
    func.invoke()
    OperationUtils.getLoadingOperation()
}

fun <E, T> LiveData<Operation<E, T>>.doWhenSuccess(
    func: (T) -> Unit
): LiveData<Operation<E, T>> = switchMapWhenSuccess {
    func.invoke(it)
    OperationUtils.getSuccessOperation(it)
}

private fun <EIn, EOut, T, TOut> switchCompleted(
    map: (Operation<EIn, T>) -> LiveData<Operation<EOut, TOut>>,
    operation: Operation<EIn, T>
): LiveData<Operation<EOut, TOut>> = when (operation) {
    is Operation.Success -> map.invoke(operation)
    is Operation.Error -> map.invoke(operation)
    is Operation.Loading -> OperationUtils.getLoadingOperation()
}

private fun <EIn, EOut, T> switchError(
    map: (EIn) -> LiveData<Operation<EOut, T>>, operation: Operation<EIn, T>
): LiveData<Operation<EOut, T>> = when (operation) {
    is Operation.Success -> OperationUtils.getSuccessOperation(operation.value)
    is Operation.Error -> map.invoke(operation.error)
    is Operation.Loading -> OperationUtils.getLoadingOperation()
}

/**
 * Exceptions thrown by map are printed and then rethrown, so callers still see the failure.
 */
private fun <E, TIn, TOut> switchSuccess(
    map: (TIn) -> LiveData<Operation<E, TOut>>, operation: Operation<E, TIn>
): LiveData<Operation<E, TOut>> {
    try {
        return when (operation) {
            is Operation.Success -> map.invoke(operation.value)
            is Operation.Error -> OperationUtils.getErrorOperation(operation.error)
            is Operation.Loading -> OperationUtils.getLoadingOperation()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        throw e
    }
}

/**
 * MediatorLiveData only observes its sources while it is itself active, so the flag updates only
 * while something observes the result.
 */
fun <E, T> LiveData<Operation<E, T>>.isLoading(): LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
    addSource(this@isLoading) { setLoadingFlag(this, it) }
}

fun <E, TIn, TOut> LiveData<Operation<E, TIn>>.mapOperationWhenSuccess(
    successMap: (TIn) -> Operation<E, TOut>
): LiveData<Operation<E, TOut>> = Transformations.map(this) { mapSuccess(successMap, it) }

fun <EIn, EOut, T> LiveData<Operation<EIn, T>>.mapValueWhenError(
    map: (EIn) -> EOut
): LiveData<Operation<EOut, T>> = Transformations.map(this) { mapErrorValue(map, it) }

/**
 * Shortcut for mapOperationWhenSuccess where the new value is always wrapped in Success, so a
 * success cannot be turned into an error here.
 */
fun <E, TIn, TOut> LiveData<Operation<E, TIn>>.mapValueWhenSuccess(
    successMap: (TIn) -> TOut
): LiveData<Operation<E, TOut>> =
    mapOperationWhenSuccess { Operation.Success(successMap.invoke(it)) }

/**
 * The map must keep the error and value types, unlike switchMapWhenCompleted, which may change
 * both.
 */
fun <E, T> LiveData<Operation<E, T>>.mapWhenCompleted(
    map: (Operation<E, T>) -> Operation<E, T>
): LiveData<Operation<E, T>> = Transformations.map(this) { mapCompleted(map, it) }

fun <EIn, EOut, T> LiveData<Operation<EIn, T>>.mapWhenError(
    map: (EIn) -> Operation<EOut, T>
): LiveData<Operation<EOut, T>> = Transformations.map(this) { mapError(map, it) }

fun <E, T> LiveData<Operation<E, T>>.mapWhenLoading(
    map: () -> Operation<E, T>
): LiveData<Operation<E, T>> = Transformations.map(this) { mapLoading(map, it) }

/**
 * Every emission, null included, reaches observer before the wrapper checks whether to detach.
 */
fun <E, T> LiveData<Operation<E, T>>.observeToCompletion(
    observer: Observer<Operation<E, T>>
) {
    observeForever(object : Observer<Operation<E, T>> {
        override fun onChanged(operation: Operation<E, T>?) {
            observer.onChanged(operation)
            when (operation) {
                is Operation.Success, is Operation.Error -> removeObserver(this)
                is Operation.Loading, null -> Unit
            }
        }
    })
}

/**
 * Null emissions skip observerMap, though they never end observation.
 */
fun <E, T> LiveData<Operation<E, T>>.observeToCompletion(
    observerMap: (Operation<E, T>) -> Unit
) {
    observeForever(object : Observer<Operation<E, T>> {
        override fun onChanged(operation: Operation<E, T>?) {
            operation?.let(observerMap)
            when (operation) {
                is Operation.Success, is Operation.Error -> removeObserver(this)
                is Operation.Loading, null -> Unit
            }
        }
    })
}

/**
 * Only Success ends observation, so after an Error the observer stays attached and waits for a
 * later Success.
 */
fun <E, T> LiveData<Operation<E, T>>.observeToSuccess(onSuccess: (T) -> Unit = { Unit }) {
    observeForever(object : Observer<Operation<E, T>> {
        override fun onChanged(operation: Operation<E, T>?) {
            when (operation) {
                is Operation.Success -> removeObserver(this).also {
                    onSuccess.invoke(operation.value)
                }
                is Operation.Error -> Unit
                is Operation.Loading, null -> Unit
            }
        }
    })
}

/**
 * Emits Unit on each Success or Error and nothing while loading, for callers that only need to
 * know a run ended.
 */
fun <E, T> LiveData<Operation<E, T>>.onComplete(): LiveData<Unit> = MediatorLiveData<Unit>().apply {
    addSource(this@onComplete) { setCompletedFlag(this, it) }
}

/**
 * Each Error emits its error value; Success and Loading leave the previous value in place.
 */
fun <E, T> LiveData<Operation<E, T>>.onError(): LiveData<E> = MediatorLiveData<E>().apply {
    addSource(this@onError) { setErrorValue(this, it) }
}

/**
 * Emits the value of each Success, which may be null if T is nullable.
 */
fun <E, T> LiveData<Operation<E, T>>.onSuccess(): LiveData<T> = MediatorLiveData<T>().apply {
    addSource(this@onSuccess) { setSuccessValue(this, it) }
}

@Deprecated(
    message = "This method should be removed in the future",
    replaceWith = ReplaceWith("onComplete()")
)
/**
 * Plain alias that delegates to onComplete and returns the same kind of mediator.
 */
fun <E, T> LiveData<Operation<E, T>>.operationCompleted() = onComplete()

@Deprecated(
    message = "This method should be removed in the future",
    replaceWith = ReplaceWith("onError()")
)
fun <E, T> LiveData<Operation<E, T>>.operationError() = onError()

@Deprecated(
    message = "This method should be removed in the future",
    replaceWith = ReplaceWith("isLoading()")
)
fun <E, T> LiveData<Operation<E, T>>.operationLoading() = isLoading()

@Deprecated(
    message = "This method should be removed in the future",
    replaceWith = ReplaceWith("onSuccess()")
)
fun <E, T> LiveData<Operation<E, T>>.operationSuccess() = onSuccess()

/**
 * postValue may be called from any thread, and several posts before the main thread runs deliver
 * only the last one.
 */
fun <E, T> MutableLiveData<Operation<E, T>>.postError(error: E) = postValue(Operation.Error(error))

fun <E, T> MutableLiveData<Operation<E, T>>.postLoading() = postValue(Operation.Loading())

/**
 * For Unit streams, posts Operation.Success.Event() so no value needs to be supplied.
 */
fun <E> MutableLiveData<Operation<E, Unit>>.postSuccess() = postValue(Operation.Success.Event())

fun <E, T> MutableLiveData<Operation<E, T>>.postSuccess(value: T) = postValue(Operation.Success(value))

/**
 * Runs [map] again on error while [mustRetry] allows it, up to [maxRetries] extra attempts.
 */
fun <E, T> retryWhenError(
    map: () -> LiveData<Operation<E, T>>,
    maxRetries: Int,
    mustRetry: (E) -> Boolean,
    attempt: Int = 0
): LiveData<Operation<E, T>> = map()
    .switchMapWhenError {
        // With maxRetries 2, attempts 0 and 1 retry while mustRetry holds, and attempt 2 fails the
        // check and emits the error, so map runs at most three times; each retry nests a new chain
        // inside the previous switchMap.
        if (attempt < maxRetries && mustRetry(it))
            retryWhenError(map, maxRetries, mustRetry, attempt + 1)
        else
            OperationUtils.getErrorOperation(it)
    }

/**
 * The set helpers use setValue, which must be called on the main thread and emits at once, unlike
 * the post helpers.
 */
fun <E, T> MutableLiveData<Operation<E, T>>.setError(error: E) = setValue(Operation.Error(error))

fun <E, T> MutableLiveData<Operation<E, T>>.setLoading() = setValue(Operation.Loading())

fun <E> MutableLiveData<Operation<E, Unit>>.setSuccess() = setValue(Operation.Success.Event())

fun <E, T> MutableLiveData<Operation<E, T>>.setSuccess(value: T) = setValue(Operation.Success(value))

/**
 * switchMap drops the LiveData from the previous emission when a new one arrives, so only the
 * latest source feeds the result.
 */
fun <EIn, EOut, TIn, TOut> LiveData<Operation<EIn, TIn>>.switchMapWhenCompleted(
    map: (Operation<EIn, TIn>) -> LiveData<Operation<EOut, TOut>>
): LiveData<Operation<EOut, TOut>> = Transformations.switchMap(this) { switchCompleted(map, it) }

/**
 * Success and Loading pass through as new single-value streams, while each Error is replaced by
 * whatever stream map returns, for example a retry.
 */
fun <EIn, EOut, T> LiveData<Operation<EIn, T>>.switchMapWhenError(
    map: (EIn) -> LiveData<Operation<EOut, T>>
): LiveData<Operation<EOut, T>> = Transformations.switchMap(this) { switchError(map, it) }

/**
 * Each Loading emission is handed to the LiveData built by map, and Success or Error replace it
 * with a single-value stream.
 */
fun <E, T> LiveData<Operation<E, T>>.switchMapWhenLoading(
    map: () -> LiveData<Operation<E, T>>
): LiveData<Operation<E, T>> = Transformations.switchMap(this) { switchLoading(map, it) }

/**
 * The success value chains into the next stream, and an exception from map surfaces through
 * switchSuccess.
 */
fun <E, TIn, TOut> LiveData<Operation<E, TIn>>.switchMapWhenSuccess(
    map: (TIn) -> LiveData<Operation<E, TOut>>
): LiveData<Operation<E, TOut>> = Transformations.switchMap(this) { switchSuccess(map, it) }
