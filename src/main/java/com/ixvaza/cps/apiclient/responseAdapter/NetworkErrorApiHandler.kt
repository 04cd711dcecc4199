package com.ixvaza.cps.apiclient.responseAdapter

import okhttp3.ResponseBody
import retrofit2.Converter

/**
 * Turns a failed call into a NetworkResponse.Error: either an HTTP answer that is not a success,
 * or a throwable raised before any answer arrived.
 */
interface NetworkErrorApiHandler {
    fun <E : Any, S : Any> handleError(
        converter: Converter<ResponseBody, E>,
        httpCode: Int,
        errorBody: ResponseBody?
    ): NetworkResponse.Error<E, S>

    fun <E : Any, S : Any> handleError(throwable: Throwable): NetworkResponse.Error<E, S>
}
