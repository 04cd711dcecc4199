/*
 * Serializes a refund request into the gateway's JSON body. Billing info, context, merchant and
 * payment method are nested through the Gson context, and the scalar fields are written directly.
 * Keys are added in a fixed order, which JsonObject keeps when written out. A null refund gives an
 * empty object.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.others.gson.addOptionalProperty
import com.ixvaza.others.dates.toIso8601String
import com.ixvaza.payments.transaction.model.gateway.GwRefund
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.joda.time.DateTimeZone
import java.lang.reflect.Type

class GwRefundJsonAdapter: JsonSerializer<GwRefund> {

    override fun serialize(
        src: GwRefund?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        return JsonObject().apply {
            if (src != null) {
                addProperty("applicationKey", src.applicationKey)
                add("billingInfo", context?.serialize(src.billingInfo))
                add("context", context?.serialize(src.context))
                // The date is rendered with toIso8601String in the UTC zone. The caller's zone
                // name travels separately in timeZone.
                addProperty("date", src.date.toIso8601String(DateTimeZone.UTC))
                add("merchant", context?.serialize(src.merchant))
                // parentRefNumber is the one key this body has that the sale body lacks; the other
                // keys match.
                addProperty("parentRefNumber", src.parentRefNumber)
                add("paymentMethod", context?.serialize(src.paymentMethod))
                addProperty("refNumber", src.refNumber)
                addProperty("terminalId", src.terminalId)
                addProperty("timeZone", src.timeZone)
                // externalData alone goes through addOptionalProperty. The other fields use add or
                // addProperty, which store JSON null for a null value.
                addOptionalProperty("externalData",src.externalData )
            }
        }
    }
}
