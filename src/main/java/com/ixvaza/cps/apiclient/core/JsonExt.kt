/*
 * Reified helpers that let Gson calls take their target type from the Kotlin type argument.
 * deserialize(json) infers the class, and toGsonAdapter captures E through an anonymous TypeToken
 * and pairs that Type with the serializer or deserializer in a GsonAdapterApplier.
 */
package com.ixvaza.cps.apiclient.core

import com.ixvaza.cps.utils.api.GsonAdapterApplier
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.lang.reflect.Type

inline fun <reified T> JsonDeserializationContext.deserialize(json: JsonElement): T =
    deserialize(json, T::class.java)

inline fun <reified E : Serializable> JsonSerializer<E>.toGsonAdapter(): GsonAdapterApplier {
    val type: Type = object : TypeToken<E>() {}.type
    return GsonAdapterApplier(type, this)
}

inline fun <reified E : Serializable> JsonDeserializer<E>.toGsonAdapter(): GsonAdapterApplier {
    val type: Type = object : TypeToken<E>() {}.type
    return GsonAdapterApplier(type, this)
}
