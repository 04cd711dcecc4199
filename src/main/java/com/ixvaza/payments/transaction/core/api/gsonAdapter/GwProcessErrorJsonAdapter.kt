/*
 * Builds a process error from a gateway error body. The status code comes from a key given at
 * construction, and the details come from the first entry of an errors array.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.apiclient.core.getOptionalJsonArray
import com.ixvaza.cps.apiclient.core.getOptionalString
import com.ixvaza.payments.transaction.model.gateway.GwProcessError
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class GwProcessErrorJsonAdapter(
    private val statusCodeKey: String,
) : JsonDeserializer<GwProcessError> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): GwProcessError {
        val obj = json.asJsonObject
        // The status key is required. If it is missing, or the body is not a JSON object, this
        // throws instead of returning an error.
        val statusCode = obj[statusCodeKey].asInt
        val errorArray = obj.getOptionalJsonArray("errors")
        // A missing or empty errors array still yields an error, carrying only the status code.
        return if (errorArray == null || errorArray.size() == 0) {
            GwProcessError(statusCode)
        } else {
            // Only the first error entry is read, and any later entries are ignored.
            val error = errorArray.get(0).asJsonObject
            val detail = error.getOptionalString("detail")
            val problemCode = error.getOptionalString("code")
            val link = error.getOptionalString("link")
            // The constructor takes the problem code before the detail, although detail is read
            // first above.
            GwProcessError(statusCode, problemCode, detail, link)
        }
    }
}
