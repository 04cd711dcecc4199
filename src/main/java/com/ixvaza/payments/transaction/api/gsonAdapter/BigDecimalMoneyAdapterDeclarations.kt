/*
 * Reads a money object with a numeric amount and a nested currency object into BigDecimalMoney.
 * The amount is fixed to two decimal places and the currency exponent to TWO. Any failure inside
 * the try is rethrown as JsonParseException with the original message.
 */
package com.ixvaza.payments.transaction.api.gsonAdapter

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialCurrency
import com.ixvaza.cps.others.gson.getOptionalDouble
import com.ixvaza.cps.others.gson.getOptionalString
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

object BigDecimalMoneyAdapterDeclarations {

    class BigDecimalMoneyAdapterDeserializer : JsonDeserializer<BigDecimalMoney?> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): BigDecimalMoney {
            // This sits outside the try, so input that is not an object escapes with Gson's own
            // exception and is not wrapped.
            val jsonObject = json.asJsonObject
            try {
                val amount = jsonObject.getOptionalDouble("amount")!!
                val currencyJson = jsonObject
                    .get("currency")
                    .asJsonObject

                val numericCode = currencyJson.getOptionalString("numericCode")
                val alphabeticCode = currencyJson.getOptionalString("alphabeticCode")
                val symbol = currencyJson.getOptionalString("symbol")

                // The amount goes through its decimal string, so 10.5 becomes 10.50 rather than
                // the binary expansion of the double. setScale(2) without rounding throws for
                // 10.125, and that error ends in the catch below, as does a missing amount,
                // numericCode or symbol.
                return BigDecimalMoney(
                    amount = amount.toString().toBigDecimal().setScale(2),
                    currency = MaterialCurrency(
                        numericCode = numericCode!!,
                        symbol = symbol!!,
                        exponent = MaterialCurrency.Exponent.TWO
                    )
                )
            } catch (e: Exception) {
                throw JsonParseException(e.message)
            }
        }
    }
}
