/*
 * Builds the billingInfo JSON object by hand. Currency code and ticket number are written first,
 * then the tax breakdown when one exists, then a nested totals object holding the net and tax
 * amounts, then the amounts list. Nested values are delegated back to Gson's context, so their own
 * adapters apply. A null source yields an empty object.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.payments.transaction.model.Taxes
import com.ixvaza.payments.transaction.model.gateway.GwBillingInfo
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

internal class GwBillingInfoJsonAdapter : JsonSerializer<GwBillingInfo> {
    override fun serialize(
        src: GwBillingInfo?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?,
    ): JsonElement = JsonObject().apply {
        src?.let { billingInfo: GwBillingInfo ->
            val billingInfoTaxes: Taxes = billingInfo.taxes
            val totalsObject: JsonObject = JsonObject()

            addProperty(JsonKey.CurrencyCode, billingInfo.currencyCode)
            addProperty(JsonKey.TicketNumber, billingInfo.ticketNumber)
            // Only a BreakDown is written as a taxes object; any other Taxes kind appears only
            // through totals.taxes.
            if(billingInfoTaxes is Taxes.BreakDown) {
                add(JsonKey.Taxes, context?.serialize(billingInfoTaxes, billingInfoTaxes::class.java))
            }
            totalsObject.addProperty(Companion.Keys.Totals.NET, billingInfo.net)
            // The tax total comes from amount.moneyAmount for every Taxes kind, so totals.taxes is
            // written even when there is no breakdown.
            totalsObject.addProperty(Companion.Keys.Totals.TAXES, billingInfoTaxes.amount.moneyAmount)
            add(JsonKey.Totals, totalsObject)

            // Null amounts become an empty list, so the amounts key is always written; the list is
            // serialized under its runtime class.
            val amounts = billingInfo.amounts.orEmpty()
            add(JsonKey.Amounts, context?.serialize(amounts, amounts::class.java))
        }
    }

    private object JsonKey {
        const val CurrencyCode = "currencyCode"
        const val Totals = "totals"
        const val TicketNumber = "ticketNumber"
        const val Amounts = "amounts"
        const val Taxes = "taxes"
    }

    /**
     * These keys name the fields inside the totals object, while JsonKey names the top-level
     * fields, which is why "taxes" appears in both.
     */
    private companion object {
        object Keys {
            object Totals {
                const val NET = "net"
                const val TAXES = "taxes"
            }
        }
    }
}
