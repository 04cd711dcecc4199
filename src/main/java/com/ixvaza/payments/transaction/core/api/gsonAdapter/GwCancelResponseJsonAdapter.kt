/*
 * Reads a cancel response by descending into the payload's data object and copying the
 * authorization code and processor response tags into a GwCancelResponse.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.apiclient.core.getOptionalString
import com.ixvaza.payments.transaction.model.gateway.GwCancelResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

internal class GwCancelResponseJsonAdapter : JsonDeserializer<GwCancelResponse> {
    override fun deserialize(
        json: JsonElement,
        type: Type?,
        jsonDeserializationContext: JsonDeserializationContext?,
    ): GwCancelResponse = json.asJsonObject.get(JsonKey.Data).asJsonObject.run {
        GwCancelResponse(
            authorizationCode = getOptionalString(JsonKey.AuthorizationCode),
            tlvs = getOptionalString(JsonKey.ProcessorResponseTags),
        )
    }

    private object JsonKey {
        const val Data = "data"
        const val AuthorizationCode = "authorizationCode"
        const val ProcessorResponseTags = "processorResponseTags"
    }
}
