/*
 * Reads a sale response into its authorization code and processor response tags, both taken from
 * the nested data object.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.apiclient.core.getOptionalString
import com.ixvaza.payments.transaction.model.gateway.GwSaleResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class GwSaleResponseJsonAdapter : JsonDeserializer<GwSaleResponse> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): GwSaleResponse {
        val dataObj = json.asJsonObject["data"].asJsonObject
        // The authorization code is required here, unlike in the refund response. If it is missing
        // or JSON null this throws, while the tags may be absent.
        val authCode = dataObj["authorizationCode"].asString
        val tags = dataObj.getOptionalString("processorResponseTags")
        return GwSaleResponse(authCode, tags)
    }
}
