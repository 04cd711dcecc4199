/*
 * Models the outcome of a repository call as either a success carrying data or one of four error
 * kinds, where only the Request error carries a payload typed by E. Callers branch on the sealed
 * cases. mapError changes the E type by converting the Request payload and rebuilding every other
 * case unchanged.
 */
package com.ixvaza.cps.repository.core

import com.ixvaza.cps.apiclient.responseAdapter.IOFailureReason

sealed class RepositoryResponse<out E, out T> {
    open class Success<E, T>(val data: T) : RepositoryResponse<E, T>() {
        override fun toString(): String {
            return "RepositoryResponse.Success: $data"
        }

        /**
         * A Success whose data is always Unit.
         */
        class Event<E> : Success<E, Unit>(Unit)
    }
    sealed class Error<E, S> : RepositoryResponse<E, S>() {
        class Authentication<E, S> : Error<E, S>() {
            override fun toString(): String {
                return "RepositoryResponse.Error.Authentication"
            }
        }
        data class Request<E, S>(val error: E) : Error<E, S>() {
            override fun toString(): String {
                return "RepositoryResponse.Error.Request: $error"
            }
        }

        data class Response<E, S>(val message: String?) : Error<E, S>() {
            override fun toString(): String {
                return "RepositoryResponse.Error.Response: $message"
            }
        }

        data class IO<E, S>(val reason: IOFailureReason) : Error<E, S>() {
            companion object {
                /**
                 * Shortcuts for building an IO error with each of the three shown reasons.
                 */
                fun <E, S> timeout() = IO<E, S>(IOFailureReason.Timeout)
                fun <E, S> connectionError() = IO<E, S>(IOFailureReason.ConnectionError)
                fun <E, S> other() = IO<E, S>(IOFailureReason.Other)
            }

            override fun toString(): String {
                return "RepositoryResponse.Error.IO: $reason"
            }
        }
    }

    /**
     * Only the Request branch calls mapFn. Every other case is rebuilt under the new type, so an
     * Event comes back as a plain Success holding Unit.
     */
    suspend fun <EOut> mapError(mapFn: suspend (error: E) -> EOut): RepositoryResponse<EOut, T> =
        when (this) {
            is Success -> Success(data = data)
            is Error.IO -> Error.IO(reason = reason)
            is Error.Request -> Error.Request(error = mapFn(error))
            is Error.Response -> Error.Response(message = message)
            is Error.Authentication -> Error.Authentication<EOut, T>()
        }
}
