/*
 * Reads a MaterialCurrency from the numericCode and symbol fields of a JSON object, and never
 * fails when they are absent. Each missing field becomes an empty string, so {} yields a currency
 * with both values empty.
 */
package com.ixvaza.payments.transaction.api.gsonAdapter

import com.ixvaza.cps.apiclient.core.getOptionalString
import com.ixvaza.cps.model.model.MaterialCurrency
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

object MaterialCurrencyAdapterDeclarations {

    class MaterialCurrencyDeserializer : JsonDeserializer<MaterialCurrency> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): MaterialCurrency {
            // Non-object input throws IllegalStateException from asJsonObject before any field is
            // read.
            val jsonElement = json.asJsonObject
            return MaterialCurrency(
                numericCode = jsonElement.getOptionalString("numericCode") ?: "",
                symbol = jsonElement.getOptionalString("symbol") ?: ""
            )
        }
    }

}
