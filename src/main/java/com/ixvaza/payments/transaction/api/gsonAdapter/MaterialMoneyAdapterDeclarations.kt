/*
 * Reads MaterialMoney from an object in which amount is optional and currency is required. The
 * currency object is handed back to the Gson context, so whichever MaterialCurrency deserializer
 * is registered builds it.
 */
package com.ixvaza.payments.transaction.api.gsonAdapter

import com.ixvaza.cps.apiclient.core.getOptionalDouble
import com.ixvaza.cps.model.model.MaterialMoney
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

object MaterialMoneyAdapterDeclarations {
    const val MISSING_CURRENCY_DATA = "There is no enough data to deserialize a MaterialCurrency."

    class MaterialMoneyDeserializer : JsonDeserializer<MaterialMoney> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): MaterialMoney {
            val jsonElement = json.asJsonObject

            // A missing amount becomes 0.0. A missing currency, as in {"amount":12.5}, throws
            // JsonParseException with MISSING_CURRENCY_DATA.
            return MaterialMoney(
                amount = jsonElement.getOptionalDouble("amount") ?: 0.0,
                currency = context.deserializeOrThrowException(
                    jsonElement,
                    "currency",
                    MISSING_CURRENCY_DATA
                )
            )
        }

    }

}
