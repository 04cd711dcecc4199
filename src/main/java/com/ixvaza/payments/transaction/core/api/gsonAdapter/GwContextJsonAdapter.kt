/*
 * Builds the transaction context JSON. The authentication method, end-user interface and
 * establishment are delegated to Gson's context so that their own adapters apply. Reader, device
 * and terminal capabilities go through addOptional. The authentication entity is written as a
 * literal string for its two known values.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.others.gson.addOptional
import com.ixvaza.payments.transaction.model.gateway.GwContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

internal class GwContextJsonAdapter : JsonSerializer<GwContext> {
    override fun serialize(
        cardContext: GwContext?,
        type: Type?,
        jsonSerializationContext: JsonSerializationContext?,
    ): JsonElement = JsonObject().apply {
        cardContext?.let { context: GwContext ->
            add(JsonKey.CardHolderAuthenticationMethod, jsonSerializationContext?.serialize(context.cardHolderAuthenticationMethod))
            add(JsonKey.EndUserInterface, jsonSerializationContext?.serialize(context.endUserInterface))
            add(JsonKey.Establishment, jsonSerializationContext?.serialize(context.establishment))
            // Both reader and device come from the same device value: reader is its model, and
            // device is the whole object.
            addOptional(JsonKey.Reader, jsonSerializationContext?.serialize(context.device?.model))
            addOptional(JsonKey.Device, jsonSerializationContext?.serialize(context.device))
            addOptional(JsonKey.TerminalCapabilities, jsonSerializationContext?.serialize(context.terminalCapabilities))
            // Only ByMerchant and Emv produce a cardHolderAuthenticationEntity key; null or any
            // other value omits it.
            when (context.cardHolderAuthenticationEntity) {
                GwContext.CardHolderAuthenticationEntity.ByMerchant ->
                    addProperty(
                        JsonKey.CardHolderAuthenticationEntity,
                        "BY_MERCHANT"
                    )
                GwContext.CardHolderAuthenticationEntity.Emv ->
                    addProperty(
                        JsonKey.CardHolderAuthenticationEntity,
                        "EMV"
                    )
                else -> Unit
            }
        }
    }

    private object JsonKey {
        const val EndUserInterface = "endUserInterface"
        const val CardHolderAuthenticationMethod = "cardHolderAuthenticationMethod"
        const val CardHolderAuthenticationEntity = "cardHolderAuthenticationEntity"
        const val Establishment = "establishment"
        const val Reader = "reader"
        const val Device = "device"
        const val TerminalCapabilities = "terminalCapabilities"
    }
}
