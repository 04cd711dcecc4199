package com.ixvaza.cps.others.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

/**
 * Deserialize the value of a key in a [JsonObject] into a list of Ts
 * and throws a [JsonParseException] if the key value is null
 */
inline fun <reified T> JsonDeserializationContext.deserializeListOfOrThrowException(
    jsonObject: JsonObject,
    jsonKey: String,
    exceptionMessage: String,
): List<T> {
    // The anonymous TypeToken keeps the reified element type, so Gson builds Ts instead of generic
    // maps. An empty array gives an empty list, not the exception.
    val typeToken = object : TypeToken<ArrayList<T?>?>() {}.type
    val deserializedValue: List<T>? = deserialize(jsonObject.get(jsonKey), typeToken)
    return deserializedValue ?: throw JsonParseException(exceptionMessage)
}

/**
 * Deserialize the value of a key in a [JsonObject] into a T
 * and throws a [JsonParseException] if the key value is null
 */
inline fun <reified T> JsonDeserializationContext.deserializeOrThrowException(
    jsonObject: JsonObject,
    jsonKey: String,
    exceptionMessage: String,
): T {
    // T::class.java drops type arguments, so a generic T needs the list variant or a TypeToken.
    val deserializedValue: T? = deserialize(jsonObject.get(jsonKey), T::class.java)
    return deserializedValue ?: throw JsonParseException(exceptionMessage)
}
