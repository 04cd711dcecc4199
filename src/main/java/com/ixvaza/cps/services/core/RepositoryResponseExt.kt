/*
 * Turns repository results into service errors and Operation values, using mapper functions
 * supplied by the caller for the error and success cases.
 */
package com.ixvaza.cps.services.core

import com.ixvaza.cps.model.model.errors.RemoteError
import com.ixvaza.cps.repository.core.RepositoryResponse
import com.ixvaza.cps.services.core.resource.ServiceError
import com.ixvaza.cps.utils.operations.Operation

/**
 * A request error keeps the remote error's title and message, and a response error keeps only its
 * message. IO and authentication errors become an Other with no text.
 */
fun <S> RepositoryResponse.Error<RemoteError, S>.toGenericServiceError(
    authErrorMap: (() -> Unit)? = null
): ServiceError = when (this) {
    is RepositoryResponse.Error.Request -> ServiceError.Other(error.title, error.message)
    is RepositoryResponse.Error.Response -> ServiceError.Other(null, message)
    is RepositoryResponse.Error.IO -> ServiceError.Other(null, null)
    is RepositoryResponse.Error.Authentication -> {
        // The optional callback runs only for authentication errors, before the empty error is
        // returned.
        authErrorMap?.invoke()
        ServiceError.Other(null, null)
    }
}

/**
 * Calls the two-mapper overload and passes the success data through unchanged.
 */
fun <RE : Any, SE : Any, T : Any> RepositoryResponse<out RE, out T>.toServiceOperation(
    errorMap: (RepositoryResponse.Error<RE, T>) -> SE,
): Operation<SE, T> = toServiceOperation(errorMap) { it.data }

fun <RE : Any, SE : Any, T : Any, Q : Any> RepositoryResponse<out RE, out T>.toServiceOperation(
    errorMap: (RepositoryResponse.Error<RE, T>) -> SE,
    successMap: (RepositoryResponse.Success<RE, T>) -> Q,
): Operation<SE, Q> = when (this) {
    is RepositoryResponse.Success -> Operation.Success(successMap(this as RepositoryResponse.Success<RE, T>))
    is RepositoryResponse.Error -> Operation.Error(errorMap(this as RepositoryResponse.Error<RE, T>))
}
