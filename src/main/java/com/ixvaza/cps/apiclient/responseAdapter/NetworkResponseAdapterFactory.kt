/*
 * Wraps each Retrofit Call<NetworkResponse<E, T>> in a call that reports every outcome as a
 * successful Response holding a NetworkResponse. get() finds the error converter for E and the
 * success type T, Adapter hands both to NetworkResponseCall, and that call maps the raw result:
 * bodies become Success, while HTTP errors and thrown failures go to the NetworkErrorApiHandler.
 */
package com.ixvaza.cps.apiclient.responseAdapter

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Serves services whose (suspend) functions return NetworkResponse<E, T>: every call ends in a
 * NetworkResponse, never in an exception. A JSON object error body gets the HTTP status added under
 * statusCodeKey before it is converted to E, so error deserializers can read it.
 */
class NetworkResponseAdapterFactory(
    private val errorHandler: NetworkErrorApiHandler,
    private val statusCodeKey: String,
) : CallAdapter.Factory() {

    /**
     * Returning null lets Retrofit ask the next registered factory, so other return types are
     * untouched.
     */
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // A suspend function reaches here as Call<NetworkResponse<E, T>>.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        // For Call<NetworkResponse<ErrorDto, User>> this is NetworkResponse<ErrorDto, User>;
        // argument 0 gives the error type and argument 1 the success type.
        val responseType = getParameterUpperBound(0, returnType)
        if (getRawType(responseType) != NetworkResponse::class.java || responseType !is ParameterizedType) return null

        val errorConverter = retrofit.responseBodyConverter<Any>(getParameterUpperBound(0, responseType), annotations)
        return Adapter(getParameterUpperBound(1, responseType), errorConverter)
    }

    private inner class Adapter(
        private val successType: Type,
        private val errorConverter: Converter<ResponseBody, Any>,
    ) : CallAdapter<Any, Call<NetworkResponse<Any, Any>>> {
        /**
         * Retrofit converts the success body to this type, so the delegate's body is already T.
         */
        override fun responseType(): Type = successType

        override fun adapt(call: Call<Any>): Call<NetworkResponse<Any, Any>> = NetworkResponseCall(call, successType, errorConverter)
    }

    private inner class NetworkResponseCall(
        private val delegate: Call<Any>,
        private val successType: Type,
        private val errorConverter: Converter<ResponseBody, Any>,
    ) : Call<NetworkResponse<Any, Any>> {

        override fun enqueue(callback: Callback<NetworkResponse<Any, Any>>) {
            delegate.enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // Both outcomes go to onResponse inside Response.success, so a suspend caller
                    // always resumes with a value, never an exception.
                    callback.onResponse(this@NetworkResponseCall, Response.success(toNetworkResponse(response)))
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback.onResponse(this@NetworkResponseCall, Response.success(errorHandler.handleError<Any, Any>(t)))
                }
            })
        }

        /**
         * Any throwable from the delegate or from the mapping becomes a handler error.
         */
        override fun execute(): Response<NetworkResponse<Any, Any>> = Response.success(
            try {
                toNetworkResponse(delegate.execute())
            } catch (t: Throwable) {
                errorHandler.handleError<Any, Any>(t)
            }
        )

        private fun toNetworkResponse(response: Response<Any>): NetworkResponse<Any, Any> {
            val body = response.body()
            return when {
                // The error body is rewritten with the status code before the handler converts it;
                // a response without an error body passes null.
                !response.isSuccessful -> errorHandler.handleError(errorConverter, response.code(), response.errorBody()?.withStatusCode(response.code()))
                body != null -> NetworkResponse.Success(body)
                // Retrofit gives no body for 204/205; that is a success only where none is expected.
                successType == Unit::class.java -> NetworkResponse.Success(Unit)
                else -> errorHandler.handleError(errorConverter, response.code(), null)
            }
        }

        private fun ResponseBody.withStatusCode(code: Int): ResponseBody {
            val type = contentType()
            // string() reads the whole body into memory and consumes it, so a new body is always
            // returned.
            val text = string()
            val json = try {
                JsonParser.parseString(text)
            } catch (e: JsonParseException) {
                null
            }
            // An array, a primitive or text that fails to parse comes back unchanged, keeping its
            // content type.
            if (json !is JsonObject) return text.toResponseBody(type)
            // With key status and code 422, {"msg":"x"} becomes {"msg":"x","status":422}; an
            // existing property of that name is replaced.
            json.addProperty(statusCodeKey, code)
            return json.toString().toResponseBody(type)
        }

        /**
         * The copy wraps a clone of the delegate with the same success type and converter, so it
         * can run after this one executed.
         */
        override fun clone(): Call<NetworkResponse<Any, Any>> = NetworkResponseCall(delegate.clone(), successType, errorConverter)
        /**
         * The remaining members forward to the delegate, so cancelling this call cancels the
         * underlying request.
         */
        override fun isExecuted(): Boolean = delegate.isExecuted
        override fun cancel() = delegate.cancel()
        override fun isCanceled(): Boolean = delegate.isCanceled
        override fun request(): Request = delegate.request()
        override fun timeout(): Timeout = delegate.timeout()
    }
}
