/*
 * Builds an ApiError from the HTTP code and error JSON, or returns a default.
 */
package com.ixvaza.cps.apiclient.core

import com.google.gson.JsonElement

interface ApiErrorHandler {
    fun handle(code: Int, error: JsonElement?): ApiError
    fun getDefault(): ApiError
}
