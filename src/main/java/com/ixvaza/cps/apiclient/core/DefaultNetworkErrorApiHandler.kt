/*
 * Converts failed HTTP responses and thrown exceptions into NetworkResponse.Error variants. A 401
 * becomes Authentication. Other codes try to deserialize the body into ApiError, and a missing,
 * empty or unconvertible body becomes BadResponse carrying the constructor message. Casts are
 * unchecked because each variant is built with only the success type.
 */
package com.ixvaza.cps.apiclient.core

import com.ixvaza.cps.apiclient.responseAdapter.NetworkErrorApiHandler
import com.ixvaza.cps.apiclient.responseAdapter.NetworkResponse
import okhttp3.ResponseBody
import retrofit2.Converter
import java.io.IOException
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.SocketTimeoutException

class DefaultNetworkErrorApiHandler(private val badResponseMessage: String) : NetworkErrorApiHandler {
    @Suppress("UNCHECKED_CAST")
    override fun <E : Any, S : Any> handleError(
        converter: Converter<ResponseBody, E>,
        httpCode: Int,
        errorBody: ResponseBody?
    ): NetworkResponse.Error<E, S> {
        return when (httpCode) {
            // 401 is checked first, so its body is never read.
            HTTP_UNAUTHORIZED -> NetworkResponse.Error.Authentication<S>()
            else -> try {
                convertErrorBody<E, S>(errorBody, converter)
            } catch (e: MissingBodyException) {
                NetworkResponse.Error.BadResponse<S>(badResponseMessage)
            } as NetworkResponse.Error<E, S>
        }
    }

    override fun <E : Any, S : Any> handleError(throwable: Throwable): NetworkResponse.Error<E, S> {
        // SocketTimeoutException extends IOException, so it must be matched before the IOException
        // branch to yield timeout.
        return when (throwable) {
            is SocketTimeoutException -> NetworkResponse.Error.IOFailure.timeout<S>()
            is IOException -> NetworkResponse.Error.IOFailure.connectionError<S>()
            else -> NetworkResponse.Error.IOFailure.other<S>()
        } as NetworkResponse.Error<E, S>
    }

    private class MissingBodyException : RuntimeException()

    private companion object {
        fun <E : Any, S : Any> convertErrorBody(
            responseBodyError: ResponseBody?,
            converter: Converter<ResponseBody, E>
        ): NetworkResponse.Error<E, S> {
            // A contentLength of -1 (unknown) is not treated as missing, so the body goes on to
            // the converter.
            if (responseBodyError == null || responseBodyError.contentLength() == 0L) { // ---------|-- missing body
                throw MissingBodyException()
            }

            // Example: a 500 whose JSON fails to parse throws here and ends as BadResponse.
            return try {
                val converted = converter.convert(responseBodyError)
                converted?.let { NetworkResponse.Error.ApiError<E, S>(it) } ?: throw MissingBodyException() // ---|-- empty conversion
            } catch (e: Exception) {
                throw MissingBodyException() // ---------------------------------------------------|-- deserialization failure
            }
        }
    }
}
