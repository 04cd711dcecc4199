/*
 * Reads a reversal response into its authorization code, taken from the nested data object.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.payments.transaction.model.gateway.GwReversalResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class GwReversalResponseJsonAdapter: JsonDeserializer<GwReversalResponse> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): GwReversalResponse {
        val jObj = json.asJsonObject
        // Every step is required. A missing data object, a missing authorizationCode or a JSON
        // null code makes this throw rather than return a response.
        val authCode = jObj["data"].asJsonObject["authorizationCode"].asString
        return GwReversalResponse(authCode)
    }
}
