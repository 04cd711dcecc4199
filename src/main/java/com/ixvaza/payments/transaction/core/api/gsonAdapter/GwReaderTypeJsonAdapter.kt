/*
 * Maps each card reader type to the reader string the gateway expects.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.payments.transaction.model.gateway.GwReaderType
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class GwReaderTypeJsonAdapter: JsonSerializer<GwReaderType>{
    override fun serialize(src: GwReaderType?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        // Unmatched values and a null src produce an empty string primitive rather than omitting
        // the value.
        return when (src) {
            // The three Qpos variants share one output value, so the gateway receives the same
            // string for all of them. AlbeLor is sent as MAGIC.
            GwReaderType.QposBt,
            GwReaderType.QposMini,
            GwReaderType.QposCute-> JsonPrimitive("QPOS_BT")
            GwReaderType.AlbeLor -> JsonPrimitive("MAGIC")
            GwReaderType.UrovoSmartPos -> JsonPrimitive("UROVO")
            GwReaderType.Phone -> JsonPrimitive("PHONE")
            else -> JsonPrimitive("")
        }
    }
}
