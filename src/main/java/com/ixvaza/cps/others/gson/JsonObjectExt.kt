package com.ixvaza.cps.others.gson

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialCurrency
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.math.BigDecimal

/**
 * Adds an element to the object only if the given value isn't null
 */
fun JsonObject.addOptional(key: String, value: JsonElement?) {
    // A null value leaves the key out entirely instead of writing JSON null; a JsonNull element is
    // not null and is still added.
    value?.let { add(key, it) }
}

/**
 * Adds a property of type Boolean to the object only if the given value isn't null
 */
fun JsonObject.addOptionalProperty(key: String, value: Boolean?) {
    value?.let { addProperty(key, it) }
}

/**
 * Adds a property of type Number to the object only if the given value isn't null
 */
fun JsonObject.addOptionalProperty(key: String, value: Number?) {
    value?.let { addProperty(key, it) }
}

/**
 * Adds a property of type String to the object only if the given value isn't null
 */
fun JsonObject.addOptionalProperty(key: String, value: String?) {
    value?.let { addProperty(key, it) }
}

/**
 * Gets the [Int] value of a key in a [JsonObject]
 * and throws a [JsonParseException] if the key value is null
 */
fun JsonObject.getIntOrThrow(key: String, exceptionMessage: String): Int {
    // A missing key and an explicit JSON null are treated alike. Any other type reaches asInt,
    // which throws its own exception instead of a JsonParseException carrying exceptionMessage.
    if (!has(key) || get(key).isJsonNull) {
        throw JsonParseException(exceptionMessage)
    }
    return get(key).asInt
}

/**
 * Gets the value of a key of type [JsonArray] in a [JsonObject]
 * and throws a [JsonParseException] if the key value is null
 */
fun JsonObject.getJsonArrayOrThrow(key: String, exceptionMessage: String): JsonArray {
    if (!has(key) || get(key).isJsonNull) {
        throw JsonParseException(exceptionMessage)
    }
    return get(key).asJsonArray
}

/**
 * Gets the value of a key of type [JsonObject] in a [JsonObject]
 * and throws a [JsonParseException] if the key value is null
 */
fun JsonObject.getJsonObjectOrThrow(key: String, exceptionMessage: String): JsonObject {
    if (!has(key) || get(key).isJsonNull) {
        throw JsonParseException(exceptionMessage)
    }
    return get(key).asJsonObject
}

/**
 * Gets the [BigDecimal] value of a key in a [JsonObject] or [defaultValue] if the key value is not present or null
 */
fun JsonObject.getOptionalBigDecimal(key: String, defaultValue: BigDecimal? = null): BigDecimal? {
    // The default is used only when the key is missing or null; a present value of the wrong type
    // still throws from asBigDecimal.
    return if (has(key) && !get(key).isJsonNull) get(key).asBigDecimal else defaultValue
}

/**
 * Gets the [Boolean] value of a key in a [JsonObject] or [defaultValue] if the key value is not present or null
 */
fun JsonObject.getOptionalBoolean(key: String, defaultValue: Boolean? = null): Boolean? {
    return if (has(key) && !get(key).isJsonNull) get(key).asBoolean else defaultValue
}

/**
 * Gets the [Double] value of a key in a [JsonObject] or [defaultValue] if the key value is not present or null
 */
fun JsonObject.getOptionalDouble(key: String, defaultValue: Double? = null): Double? {
    return if (has(key) && !get(key).isJsonNull) get(key).asDouble else defaultValue
}

/**
 * Gets the [Int] value of a key in a [JsonObject] or [defaultValue] if the key value is not present or null
 */
fun JsonObject.getOptionalInt(key: String, defaultValue: Int? = null): Int? {
    return if (has(key) && !get(key).isJsonNull) get(key).asInt else defaultValue
}

/**
 * Gets the [JsonArray] value of a key in a [JsonObject] or [defaultValue] if the key value is not present or null
 */
fun JsonObject.getOptionalJsonArray(key: String, defaultValue: JsonArray? = null): JsonArray? {
    // An empty array is returned as is, not replaced by the default.
    return if (has(key) && !get(key).isJsonNull) get(key).asJsonArray else defaultValue
}

/**
 * Gets the [JsonObject] value of a key in a [JsonObject] or [defaultValue] if the key value is not present or null
 */
fun JsonObject.getOptionalJsonObject(key: String, defaultValue: JsonObject? = null): JsonObject? {
    return if (has(key) && !get(key).isJsonNull) get(key).asJsonObject else defaultValue
}

/**
 * Gets the [Long] value of a key in a [JsonObject] or [defaultValue] if the key value is not present or null
 */
fun JsonObject.getOptionalLong(key: String, defaultValue: Long? = null): Long? {
    return if (has(key) && !get(key).isJsonNull) get(key).asLong else defaultValue
}

/**
 * Gets the [BigDecimalMoney] value of a key in a [JsonObject] or [defaultValue] if the key value is not present or null
 */
fun JsonObject.getOptionalMoney(key: String, currency: MaterialCurrency, defaultValue: BigDecimalMoney? = null): BigDecimalMoney? {
    // The currency comes from the caller, not the JSON, and the default is returned untouched, so
    // it may carry another currency. Example: a value of 1.50 gives an amount of 1.50 with scale
    // 2.
    return if (has(key) && !get(key).isJsonNull)
        BigDecimalMoney(get(key).asBigDecimal, currency) else defaultValue
}

/**
 * Gets the [String] value of a key in a [JsonObject] or [defaultValue] if the key value is not present or null
 */
fun JsonObject.getOptionalString(key: String, defaultValue: String? = null): String? {
    return if (has(key) && !get(key).isJsonNull) get(key).asString else defaultValue
}

/**
 * Gets the [String] value of a key in a [JsonObject]
 * and throws a [JsonParseException] if the key value is null
 */
fun JsonObject.getStringOrThrow(key: String, exceptionMessage: String): String {
    // asString also accepts numbers and booleans, so 12 yields "12"; an object or array throws
    // instead of a JsonParseException.
    if (!has(key) || get(key).isJsonNull) {
        throw JsonParseException(exceptionMessage)
    }
    return get(key).asString
}
