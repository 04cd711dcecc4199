/*
 * Reads a refund response, taking the authorization code and the processor response tags from the
 * nested data object.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.apiclient.core.getOptionalString
import com.ixvaza.payments.transaction.model.gateway.GwRefundResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class GwRefundResponseJsonAdapter: JsonDeserializer<GwRefundResponse> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): GwRefundResponse {
        // data must be present and be an object, or this throws. Both fields inside it are
        // optional, unlike the sale response, where the authorization code is required.
        val dataObj = json.asJsonObject["data"].asJsonObject
        val authCode = dataObj.getOptionalString("authorizationCode")
        val tags = dataObj.getOptionalString("processorResponseTags")
        return GwRefundResponse(authCode,tags)
    }

}
