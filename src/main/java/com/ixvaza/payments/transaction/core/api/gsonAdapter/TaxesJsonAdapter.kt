/*
 * Serializes a Taxes.BreakDown as a JSON array of its taxes, handing each element back to the Gson
 * context.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.payments.transaction.model.Taxes
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class TaxesJsonAdapter : JsonSerializer<Taxes.BreakDown> {

    @Throws(JsonParseException::class)
    override fun serialize(
        src: Taxes.BreakDown?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // A null breakdown is rejected with JsonParseException instead of producing an empty
        // array.
        if (src != null) {
            return taxesToJson(src, context)
        } else {
            throw JsonParseException("Taxes missing")
        }
    }

    private fun taxesToJson(taxes: Taxes.BreakDown, context: JsonSerializationContext?): JsonArray {
        return JsonArray().apply {
            taxes.taxes.forEach {
                // Each tax is serialized with its runtime class, so a serializer registered for
                // that class applies; with a null context, JsonArray.add receives null and stores
                // JsonNull.
                this.add(context?.serialize(it, it::class.java))
            }
        }
    }

}
