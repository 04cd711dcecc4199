/*
 * Serializes an installment payment plan as a JSON object with installments and code. A null plan
 * gives an empty object.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.others.gson.addOptionalProperty
import com.ixvaza.payments.transaction.model.gateway.GwPaymentPlan
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class GwPaymentPlanJsonAdapter : JsonSerializer<GwPaymentPlan> {
    override fun serialize(
        src: GwPaymentPlan?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement = JsonObject().apply {
        if (src != null) {
            // Both fields go through addOptionalProperty, not the plain addProperty used for
            // required fields in the request bodies.
            addOptionalProperty("installments", src.installments)
            addOptionalProperty("code", src.code)
        }
    }
}
