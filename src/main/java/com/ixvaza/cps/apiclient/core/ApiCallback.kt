/*
 * Base Retrofit callback that turns each call outcome into one of three hooks: onSuccess, onError
 * or onExpiredSession. The injected ApiErrorHandler maps transport failures and error responses to
 * an ApiError. An optional ApiErrorRecover can instead turn an error response into a success
 * value.
 */
package com.ixvaza.cps.apiclient.core

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback base para atender los eventos de respuesta de la API
 */
abstract class ApiCallback<T> @JvmOverloads constructor(
    private val errorHandler: ApiErrorHandler,
    private val errorRecover: ApiErrorRecover<T>? = null
) :
    Callback<T> {

    private fun handleApiError(error: ApiError) {
        // SessionExpired passes only details, while every other type reaches onError with the
        // whole ApiError.
        when (error.type) {
            ApiError.Type.SessionExpired -> onExpiredSession(error.details)
            ApiError.Type.UncontrolledDocumentation,
            ApiError.Type.MissingDocumentation,
            ApiError.Type.Other -> onError(error)
        }
    }

    /**
     * No HTTP response exists here, so the handler's default error is used.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        t.printStackTrace()
        val defaultError = errorHandler.getDefault()
        handleApiError(defaultError)
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            onSuccess(response.body())
        } else {
            val code: Int = response.code()
            var errorJson: JsonElement? = null

            try {
                // Malformed JSON leaves errorJson null, and the response is still handled.
                errorJson = processErrorResponseBody(response.errorBody())
            } catch (jsonEx: JsonParseException) {
                // aun siendo una respuesta erronea puede no ser un json en un body asi que aunque lance una excepcion no importa
            }

            val recover = errorRecover
            // Example: if the recover accepts a 404, onSuccess gets its value instead of onError
            // running.
            if (recover != null && recover.canRecover(code, errorJson))
                onSuccess(recover.recover(code, errorJson))
            else
                handleApiError(errorHandler.handle(code, errorJson))
        }
    }

    private fun processErrorResponseBody(body: ResponseBody?): JsonElement? {
        return if (null == body) {
            null
        } else {
            // string() consumes the body, and an empty body yields null.
            Gson()
                .fromJson(body.string(), JsonElement::class.java)
        }
    }

    abstract fun onSuccess(data: T?)
    abstract fun onError(message: ApiError )
    abstract fun onExpiredSession(message: String)
}
