/*
 * Serializes a Tax as a JsonObject holding its label and the moneyAmount of its amount; a null Tax
 * gives an empty object.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.payments.transaction.model.Tax
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class TaxJsonAdapter : JsonSerializer<Tax> {
    override fun serialize(src: Tax?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonObject().apply {
            src?.let {
                addProperty("label", it.label)
                // The amount is flattened to its moneyAmount value rather than written as a nested
                // object.
                addProperty("amount", it.amount.moneyAmount)
            }
        }
    }
}
