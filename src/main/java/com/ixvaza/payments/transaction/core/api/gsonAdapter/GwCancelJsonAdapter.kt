/*
 * Builds the JSON body of a GwCancel, the request posted to the annulments endpoint. Scalar fields
 * are written directly. Nested billing info, context, merchant and payment method are handed to
 * Gson's context so that their own adapters run. Billing info, payment method and external data go
 * through the addOptional helpers, while the other fields use plain add or addProperty. A null
 * source yields an empty object.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.others.gson.addOptional
import com.ixvaza.cps.others.gson.addOptionalProperty
import com.ixvaza.others.dates.toIso8601String
import com.ixvaza.payments.transaction.model.gateway.GwCancel
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

import org.joda.time.DateTimeZone

internal class GwCancelJsonAdapter : JsonSerializer<GwCancel> {
    override fun serialize(
        src: GwCancel?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?,
    ): JsonElement = JsonObject().apply {
        src?.let { cancel: GwCancel ->
            addProperty(JsonKey.ApplicationKey, cancel.applicationKey)
            // Calling serialize without a type uses the runtime class, which routes billing info
            // to its registered adapter.
            addOptional(JsonKey.BillingInfo, context?.serialize(cancel.billingInfo))
            add(JsonKey.Context, context?.serialize(cancel.context))
            // The date is always rendered in UTC, whatever the device's zone is; zone information
            // is sent separately under timeZone.
            addProperty(JsonKey.Date, cancel.date.toIso8601String(DateTimeZone.UTC))
            add(JsonKey.Merchant, context?.serialize(cancel.merchant))
            addProperty(JsonKey.ParentRefNumber, cancel.parentRefNumber)
            addOptional(JsonKey.PaymentMethod, context?.serialize(cancel.paymentMethod))
            addProperty(JsonKey.RefNumber, cancel.refNumber)
            addProperty(JsonKey.TerminalId, cancel.terminalId)
            addProperty(JsonKey.TimeZone, cancel.timeZone)
            addOptionalProperty(JsonKey.ExternalData, cancel.externalData)
        }
    }

    private object JsonKey {
        const val ApplicationKey = "applicationKey"
        const val BillingInfo = "billingInfo"
        const val Context = "context"
        const val Date = "date"
        const val Merchant = "merchant"
        const val ParentRefNumber = "parentRefNumber"
        const val PaymentMethod = "paymentMethod"
        const val RefNumber = "refNumber"
        const val TerminalId = "terminalId"
        const val TimeZone = "timeZone"
        const val ExternalData = "externalData"
    }
}
