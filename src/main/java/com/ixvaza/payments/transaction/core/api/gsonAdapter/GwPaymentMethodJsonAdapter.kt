/*
 * Serializes a payment method by handing each nested part to the Gson context. Card info, entry
 * mode, account type and payment plan each use whatever serializer the context holds for their
 * types.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.others.gson.addOptional
import com.ixvaza.payments.transaction.model.gateway.GwPaymentMethod
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class GwPaymentMethodJsonAdapter : JsonSerializer<GwPaymentMethod>{
    override fun serialize(
        src: GwPaymentMethod?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?): JsonElement {
        return JsonObject().apply {
            if (src != null) {
                // cardInfo and entryMode use plain add, so a null result, for example when context
                // is null, is stored as JSON null. accountType and paymentPlan go through
                // addOptional instead.
                add("cardInfo", context?.serialize(src.cardInfo))
                add("entryMode", context?.serialize(src.entryMode))
                addOptional("accountType", context?.serialize(src.accountType))
                addOptional("paymentPlan", context?.serialize(src.paymentPlan))
            }
        }
    }
}
