/*
 * Serializes a reversal request for the gateway: reference numbers, date, merchant, context, a
 * payment method and a reason mapped to a fixed string. Unlike the sale and refund bodies, it has
 * no billingInfo. A null reversal gives an empty object.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.others.gson.addOptional
import com.ixvaza.others.dates.toIso8601String
import com.ixvaza.payments.transaction.model.gateway.GwReversal
import com.ixvaza.payments.transaction.model.gateway.GwReversal.Reason
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.joda.time.DateTimeZone
import java.lang.reflect.Type

class GwReversalJsonAdapter : JsonSerializer<GwReversal> {
    override fun serialize(
        src: GwReversal?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement = JsonObject().apply {
        if (src != null) {
            addProperty("applicationKey", src.applicationKey)
            add("context", context?.serialize(src.context))
            // The date is rendered in UTC via toIso8601String, and the zone name is sent
            // separately as timeZone below.
            addProperty("date", src.date.toIso8601String(DateTimeZone.UTC))
            add("merchant", context?.serialize(src.merchant))
            addProperty("parentRefNumber", src.parentRefNumber)
            // The payment method goes through addOptional here, whereas the sale and refund bodies
            // add it with plain add.
            addOptional("paymentMethod", context?.serialize(src.paymentMethod))
            // Only the four listed reasons write a reason key. Any other value, including null,
            // leaves the key out, so the body is then sent with no reason at all.
            when (src.reason) {
                Reason.Timeout -> addProperty("reason", "TIMEOUT")
                Reason.ChipDecline -> addProperty("reason", "CHIP_DECLINE")
                Reason.InvalidResponse -> addProperty("reason","INVALID_RESPONSE" )
                Reason.ProcessorTimeout ->  addProperty("reason", "PROCESSOR_TIMEOUT")
                else -> Unit
            }
            addProperty("refNumber", src.refNumber)
            addProperty("terminalId", src.terminalId)
            addProperty("timeZone", src.timeZone)
        }
    }
}
