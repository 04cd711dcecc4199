/*
 * Writes each card holder authentication method as a fixed upper-snake-case string; for example,
 * OfflinePin becomes "OFFLINE_PIN".
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.payments.transaction.model.gateway.GwCardHolderAuthenticationMethod
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

internal class GwCardHolderAuthenticationMethodJsonAdapter : JsonSerializer<GwCardHolderAuthenticationMethod> {
    override fun serialize(
        cardHolderAuthenticationMethod: GwCardHolderAuthenticationMethod?,
        type: Type?,
        jsonSerializationContext: JsonSerializationContext?,
    ): JsonElement {
        // The parameter is nullable, so the else branch covers null as well as any method not
        // listed here. A new GwCardHolderAuthenticationMethod value needs its own branch to get a
        // named string.
        return when (cardHolderAuthenticationMethod) {
            GwCardHolderAuthenticationMethod.NotAuthenticated -> {
                JsonPrimitive("NOT_AUTHENTICATED")
            }
            GwCardHolderAuthenticationMethod.Pin -> {
                JsonPrimitive("PIN")
            }
            GwCardHolderAuthenticationMethod.OfflinePin -> {
                JsonPrimitive("OFFLINE_PIN")
            }
            GwCardHolderAuthenticationMethod.ElectronicSignatureAnalysis -> {
                JsonPrimitive("ELECTRONIC_SIGNATURE_ANALYSIS")
            }
            GwCardHolderAuthenticationMethod.ManualSignature -> {
                JsonPrimitive("MANUAL_SIGNATURE")
            }
            GwCardHolderAuthenticationMethod.ManualOther -> {
                JsonPrimitive("MANUAL_OTHER")
            }
            GwCardHolderAuthenticationMethod.Unknown -> {
                JsonPrimitive("UNKNOWN")
            }
            GwCardHolderAuthenticationMethod.SystematicOther -> {
                JsonPrimitive("SYSTEMATIC_OTHER")
            }
            GwCardHolderAuthenticationMethod.ETicketEnvAmex -> {
                JsonPrimitive("E_TICKET_ENV_AMEX")
            }
            else -> JsonPrimitive("")
        }
    }
}
