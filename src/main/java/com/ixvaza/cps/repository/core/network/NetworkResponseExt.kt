/*
 * Converts network-layer results into repository results one case at a time, so code above the
 * network layer works only with RepositoryResponse.
 */
package com.ixvaza.cps.repository.core.network

import com.ixvaza.cps.apiclient.responseAdapter.NetworkResponse
import com.ixvaza.cps.repository.core.RepositoryResponse

/**
 * A success keeps its data, an API error keeps its typed error body, a bad response keeps its
 * message, an IO failure keeps its reason, and an authentication failure carries nothing.
 */
fun <E : Any, T : Any> NetworkResponse<E, T>.toRepositoryResponse(): RepositoryResponse<E, T> = when (this) {
    is NetworkResponse.Success -> RepositoryResponse.Success(data)
    is NetworkResponse.Error.ApiError -> RepositoryResponse.Error.Request(error)
    is NetworkResponse.Error.Authentication -> RepositoryResponse.Error.Authentication()
    is NetworkResponse.Error.BadResponse -> RepositoryResponse.Error.Response(message)
    is NetworkResponse.Error.IOFailure -> RepositoryResponse.Error.IO(reason)
}

/**
 * Maps errors the same way, but a success drops its data and becomes an Event, so the result's
 * data type is Unit.
 */
fun <E : Any, T : Any> NetworkResponse<E, T>.toRepositoryResponseEvent(): RepositoryResponse<E, Unit> = when (this) {
    is NetworkResponse.Success -> RepositoryResponse.Success.Event()
    is NetworkResponse.Error.ApiError -> RepositoryResponse.Error.Request(error)
    is NetworkResponse.Error.Authentication -> RepositoryResponse.Error.Authentication()
    is NetworkResponse.Error.BadResponse -> RepositoryResponse.Error.Response(message)
    is NetworkResponse.Error.IOFailure -> RepositoryResponse.Error.IO(reason)
}
