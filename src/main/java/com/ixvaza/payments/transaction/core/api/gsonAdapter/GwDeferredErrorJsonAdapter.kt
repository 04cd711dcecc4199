/*
 * Parses the deferred error fetched through getLinkErrorData, reading message, code and EMV tags
 * from the payload's data object into a GwDeferredError.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.apiclient.core.getOptionalString
import com.ixvaza.payments.transaction.model.gateway.GwDeferredError
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

internal class GwDeferredErrorJsonAdapter : JsonDeserializer<GwDeferredError> {
    override fun deserialize(
        json: JsonElement,
        type: Type?,
        jsonDeserializationContext: JsonDeserializationContext?,
    ): GwDeferredError = json.asJsonObject.get(JsonKey.Data).asJsonObject.run {
        GwDeferredError(
            message = getOptionalString(JsonKey.Message),
            code = getOptionalString(JsonKey.Code),
            tlvs = getOptionalString(JsonKey.EmvTags)
        )
    }

    private object JsonKey {
        const val Data = "data"
        const val Code = "code"
        const val Message = "message"
        const val EmvTags = "emvTags"
    }
}
