/*
 * Starts coroutine work that reports its state through LiveData.
 */
package com.ixvaza.cps.services.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.utils.operations.Operation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The returned LiveData already holds Loading. The call runs in the launched coroutine and can
 * post later states into the same instance.
 */
fun <E, T> loadingOperationWithScope(
    coroutineScope: CoroutineScope,
    call: suspend (MutableLiveData<Operation<E, T>>) -> Unit
): LiveData<Operation<E, T>> = MutableLiveData<Operation<E, T>>(Operation.Loading()).also { liveData ->
    coroutineScope.launch { call(liveData) }
}
