/*
 * Writes the confirmation body, containing only the application key and reference number, that the
 * sale, annulment and refund confirm calls all send. A null source yields an empty object.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.payments.transaction.model.gateway.GwConfirmation
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

internal class GwConfirmationJsonAdapter : JsonSerializer<GwConfirmation> {
    override fun serialize(
        src: GwConfirmation?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?,
    ): JsonElement = JsonObject().apply {
        src?.let { confirmation: GwConfirmation ->
            addProperty(JsonKey.ApplicationKey, confirmation.applicationKey)
            addProperty(JsonKey.RefNumber, confirmation.refNumber)
        }
    }

    private object JsonKey {
        const val ApplicationKey = "applicationKey"
        const val RefNumber = "refNumber"
    }
}
