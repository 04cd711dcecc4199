/*
 * Pairs a Gson serializer or deserializer with the type it handles, and registers that pair on a
 * GsonBuilder when apply is called.
 */
package com.ixvaza.cps.utils.api

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class GsonAdapterApplier(private val type: Type, private val adapter: Any) {

    companion object {
        /**
         * The reified anonymous TypeToken keeps generic type arguments in the registered type.
         */
        inline fun <reified T> create(adapter: JsonDeserializer<T>) =
            GsonAdapterApplier(object : TypeToken<T>() {}.type, adapter)
        inline fun <reified T> create(adapter: JsonSerializer<T>) =
            GsonAdapterApplier(object : TypeToken<T>() {}.type, adapter)
    }

    fun apply(gsonBuilder: GsonBuilder) {
        gsonBuilder.registerTypeAdapter(type, adapter)
    }
}
