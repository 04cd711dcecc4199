/*
 * Serializes a sale request into the gateway's JSON body. Billing info, context, merchant and
 * payment method are nested through the Gson context, and the remaining fields are written
 * directly in a fixed key order.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.others.gson.addOptionalProperty
import com.ixvaza.others.dates.toIso8601String
import com.ixvaza.payments.transaction.model.gateway.GwSale
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.joda.time.DateTimeZone
import java.lang.reflect.Type

class GwSaleJsonAdapter : JsonSerializer<GwSale> {

    override fun serialize(
        src: GwSale?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement = JsonObject().apply {
        // A null sale returns an empty object instead of JSON null. return@apply leaves only the
        // apply block, so the empty JsonObject is still the result.
        if (src == null) return@apply

        addProperty("applicationKey", src.applicationKey)
        add("billingInfo", context?.serialize(src.billingInfo))
        add("context", context?.serialize(src.context))
        // The date is rendered in UTC via toIso8601String, and timeZone below carries the zone
        // name separately.
        addProperty("date", src.date.toIso8601String(DateTimeZone.UTC))
        add("merchant", context?.serialize(src.merchant))
        add("paymentMethod", context?.serialize(src.paymentMethod))
        addProperty("refNumber", src.refNumber)
        addProperty("terminalId", src.terminalId)
        addProperty("timeZone", src.timeZone)
        // externalData is the one field sent through addOptionalProperty. The rest use add or
        // addProperty, which store JSON null when the value is null.
        addOptionalProperty("externalData",src.externalData )
    }
}
