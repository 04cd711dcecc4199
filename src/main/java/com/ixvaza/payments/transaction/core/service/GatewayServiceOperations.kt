package com.ixvaza.payments.transaction.core.service

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.errors.RemoteError
import com.ixvaza.cps.repository.core.RepositoryResponse
import com.ixvaza.cps.services.core.loadingOperationWithScope
import com.ixvaza.cps.services.core.resource.ServiceError
import com.ixvaza.cps.services.core.toGenericServiceError
import com.ixvaza.cps.services.core.toServiceOperation
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.payments.transaction.model.gateway.ProcessError
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a sale, refund or cancel request in the scope: Loading first, then the classified result.
 * The gateway's own errors pass through; a 401 is Unauthorized, an unreadable answer a server
 * error and no answer at all UnableToGoOnline.
 */
internal fun <T : Any> CoroutineScope.processOperation(
    call: suspend () -> RepositoryResponse<out ProcessError, T>
): LiveData<Operation<ProcessError, T>> = loadingOperationWithScope(this) { liveData ->
    liveData.postValue(call().toServiceOperation { error: RepositoryResponse.Error<ProcessError, T> ->
        when (error) {
            is RepositoryResponse.Error.Request -> error.error
            is RepositoryResponse.Error.Authentication -> ProcessError.Unauthorized("Authentication Error")
            is RepositoryResponse.Error.Response -> ProcessError.ServerError(error.message)
            is RepositoryResponse.Error.IO -> ProcessError.UnableToGoOnline(error.reason.toString())
        }
    })
}

/**
 * Runs a confirmation or reversal request in the scope; every failure becomes a generic service
 * error.
 */
internal fun <T : Any> CoroutineScope.serviceOperation(
    call: suspend () -> RepositoryResponse<RemoteError, T>
): LiveData<Operation<ServiceError, T>> = loadingOperationWithScope(this) { liveData ->
    liveData.postValue(call().toServiceOperation { it.toGenericServiceError() })
}
