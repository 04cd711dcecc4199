/*
 * Serializes a device into a JSON object with its model, battery charge and serial. A null device
 * becomes an empty object rather than JSON null.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.others.gson.addOptionalProperty
import com.ixvaza.payments.transaction.model.gateway.GwDevice
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class GwDeviceJsonAdapter : JsonSerializer<GwDevice> {
    override fun serialize(
        src: GwDevice?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement = JsonObject().apply {
        if (src != null) {
            // The model is nested through the Gson context, so whatever serializer the context
            // holds for its type applies. With no context, add stores JSON null under the key.
            add("model", context?.serialize(src.model))
            addOptionalProperty("batteryCharge", src.batteryCharge)
            addProperty("serial", src.serial)
        }
    }
}
