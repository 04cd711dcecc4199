/*
 * Serializes a list of GwAmount as a JSON array, passing each element back to Gson under its own
 * runtime class.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.payments.transaction.model.gateway.GwAmount
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class GwAmountsJsonAdapter : JsonSerializer<List<GwAmount>> {
    override fun serialize(
        src: List<GwAmount>?, typeOfSrc: Type?, context: JsonSerializationContext?,
    ): JsonElement = serializeAmounts(src, context)

    private fun serializeAmounts(
        amounts: List<GwAmount>?,
        context: JsonSerializationContext?,
    ): JsonArray {

        return JsonArray().apply {
            // A null list produces an empty array. Using amount::class.java lets a subclass's
            // registered adapter apply. If the context is null, each element is added as JSON
            // null.
            amounts.orEmpty().forEach { amount -> add(context?.serialize(amount, amount::class.java)) }
        }
    }
}
