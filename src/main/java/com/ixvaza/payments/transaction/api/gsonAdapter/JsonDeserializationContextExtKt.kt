/*
 * Provides a helper that deserializes the value under a key as T through a Gson context, and
 * throws JsonParseException with the given message when that yields null.
 */
package com.ixvaza.payments.transaction.api.gsonAdapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

internal inline fun <reified T> JsonDeserializationContext.deserializeOrThrowException(
    jsonObject: JsonObject,
    jsonKey: String,
    exceptionMessage: String
): T = deserialize<T?>(jsonObject[jsonKey], T::class.java) ?: throw JsonParseException(exceptionMessage)
