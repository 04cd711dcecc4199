package com.ixvaza.cps.apiclient.responseAdapter

/**
 * What a Retrofit call returns: E is the error body type, T the success body type. Cases that carry
 * no E or no T use Nothing. NetworkResponseExt maps each case onto RepositoryResponse.
 */
sealed class NetworkResponse<out E : Any, out T : Any> {
    data class Success<T : Any>(val data: T) : NetworkResponse<Nothing, T>()

    sealed class Error<out E : Any, out S : Any> : NetworkResponse<E, S>() {
        /**
         * The server answered with an error body that converted to E.
         */
        data class ApiError<E : Any, S : Any>(val error: E) : Error<E, S>()

        class Authentication<S : Any> : Error<Nothing, S>()

        /**
         * The answer could not be read: no body, or one that did not convert.
         */
        data class BadResponse<S : Any>(val message: String) : Error<Nothing, S>()

        data class IOFailure<S : Any>(val reason: IOFailureReason) : Error<Nothing, S>() {
            companion object {
                fun <S : Any> timeout() = IOFailure<S>(IOFailureReason.Timeout)
                fun <S : Any> connectionError() = IOFailure<S>(IOFailureReason.ConnectionError)
                fun <S : Any> other() = IOFailure<S>(IOFailureReason.Other)
            }
        }
    }
}
