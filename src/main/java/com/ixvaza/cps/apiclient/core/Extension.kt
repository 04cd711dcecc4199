/*
 * Null-tolerant readers for Gson JsonObject properties, used when parsing API responses by hand.
 * Each getOptional* helper treats a missing key and an explicit JSON null the same way and returns
 * the caller's fallback, which defaults to null. Otherwise it converts the element with Gson's as*
 * accessors, and their conversion errors are not caught. getJsonElementOrThrowException is the
 * strict counterpart: it throws JsonParseException instead of falling back. getOptionalObject
 * deserializes a whole object through a supplied Gson.
 */
package com.ixvaza.cps.apiclient.core

import com.ixvaza.cps.model.model.MaterialCurrency
import com.ixvaza.cps.model.model.MaterialMoney
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

/**
 * Returns the raw element and leaves conversion to the caller; a property holding JSON null is
 * rejected just like an absent one.
 */
fun JsonObject.getJsonElementOrThrowException(key: String): JsonElement {
    return if (!has(key) || get(key).isJsonNull) {
        throw JsonParseException("invalid json. Property $key not found")
    } else {
        get(key)
    }
}

@Deprecated(
    "Use the ext function in others:gson module",
    replaceWith = ReplaceWith("JsonObject.getOptionalBoolean from others:gson module", "com.ixvaza.cps.others.gson")
)
fun JsonObject.getOptionalBoolean(key: String, b: Boolean? = null): Boolean? = if (has(key) && !get(key).isJsonNull) {
    get(key).asBoolean
} else {
    b
}

@Deprecated(
    "Use the ext function in others:gson module",
    replaceWith = ReplaceWith("JsonObject.getOptionalDouble from others:gson module", "com.ixvaza.cps.others.gson")
)
fun JsonObject.getOptionalDouble(key: String, d: Double? = null): Double? = if (has(key) && !get(key).isJsonNull) {
    get(key).asDouble
} else {
    d
}

@Deprecated(
    "Use the ext function in others:gson module",
    replaceWith = ReplaceWith("JsonObject.getOptionalInt from others:gson module", "com.ixvaza.cps.others.gson")
)
fun JsonObject.getOptionalInt(key: String, integer: Int? = null): Int? = if (has(key) && !get(key).isJsonNull) {
    get(key).asInt
} else {
    integer
}

@Deprecated(
    "Use the ext function in others:gson module",
    replaceWith = ReplaceWith("JsonObject.getOptionalJsonArray from others:gson module", "com.ixvaza.cps.others.gson")
)
fun JsonObject.getOptionalJsonArray(key: String, array: JsonArray? = null): JsonArray? =
    if (has(key) && !get(key).isJsonNull) {
        get(key).asJsonArray
    } else {
        array
    }

@Deprecated(
    "Use the ext function in others:gson module",
    replaceWith = ReplaceWith("JsonObject.getOptionalJsonObject from others:gson module", "com.ixvaza.cps.others.gson")
)
fun JsonObject.getOptionalJsonObject(key: String, `object`: JsonObject? = null): JsonObject? =
    if (has(key) && !get(key).isJsonNull) {
        get(key).asJsonObject
    } else {
        `object`
    }

@Deprecated(
    "Use the ext function in others:gson module",
    replaceWith = ReplaceWith("JsonObject.getOptionalLong from others:gson module", "com.ixvaza.cps.others.gson")
)
fun JsonObject.getOptionalLong(key: String, l: Long? = null): Long? = if (has(key) && !get(key).isJsonNull) {
    get(key).asLong
} else {
    l
}

@Deprecated(
    "Use the ext function in others:gson module",
    replaceWith = ReplaceWith("JsonObject.getOptionalMoney from others:gson module", "com.ixvaza.cps.others.gson")
)
fun JsonObject.getOptionalMoney(
    key: String,
    currency: MaterialCurrency,
    money: MaterialMoney? = null
): MaterialMoney? =
    if (has(key) && !get(key).isJsonNull) {
        // The amount is read as a Double and paired with the caller's currency, so {"price": 9.5}
        // with currency C gives MaterialMoney(9.5, C); the fallback money is returned unchanged
        // and is not re-tagged with that currency.
        MaterialMoney(get(key).asDouble, currency)
    } else {
        money
    }

/**
 * Reads no key: it deserializes the receiver object itself into T, and an exception of any kind
 * from Gson yields the fallback o instead.
 */
inline fun <reified T> JsonObject.getOptionalObject(gson: Gson, o: T? = null): T? {
    return try {
        val json = getAsJsonObject()
        return gson.fromJson(json, T::class.java)
    } catch (e: Exception) {
        o
    }
}

@Deprecated(
    "Use the ext function in others:gson module",
    replaceWith = ReplaceWith("JsonObject.getOptionalString from others:gson module", "com.ixvaza.cps.others.gson")
)
fun JsonObject.getOptionalString(key: String, s: String? = null): String? = if (has(key) && !get(key).isJsonNull) {
    get(key).asString
} else {
    s
}
