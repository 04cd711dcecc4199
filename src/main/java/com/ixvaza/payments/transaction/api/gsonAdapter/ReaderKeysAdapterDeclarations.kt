/*
 * Converts ReaderKeys between JSON and the model. The deserializer expects a nested id under each
 * of track and pinblock, while the serializer writes each id as a plain string property under
 * those same keys. The two classes are independent and share no state.
 */
package com.ixvaza.payments.transaction.api.gsonAdapter

import com.ixvaza.cps.others.gson.getJsonObjectOrThrow
import com.ixvaza.cps.others.gson.getStringOrThrow
import com.ixvaza.payments.transaction.model.reader.ReaderKey
import com.ixvaza.payments.transaction.model.reader.ReaderKeys
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

object ReaderKeysAdapterDeclarations {

    class ReaderKeysDeserializer : JsonDeserializer<ReaderKeys> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): ReaderKeys {
            val jsonElement = json.asJsonObject

            // The expected shape is {"track":{"id":"t"},"pinblock":{"id":"p"}}. Track is read
            // first, so when both are missing the error reports track2.
            val track2Id = jsonElement
                .getJsonObjectOrThrow("track", "Missing track2")
                .getStringOrThrow("id", "Missing track2 id")

            val pinBlockId = jsonElement
                .getJsonObjectOrThrow("pinblock", "Missing pinBlock")
                .getStringOrThrow("id", "Missing pinblock id")

            return ReaderKeys(
                track2 = ReaderKey(track2Id),
                pinBlock = ReaderKey(pinBlockId)
            )
        }
    }

    class ReaderKeysAdapter : JsonSerializer<ReaderKeys> {
        override fun serialize(
            element: ReaderKeys?,
            type: Type?,
            context: JsonSerializationContext?
        ): JsonElement {
            val jsonObject = JsonObject()
            // With a null element or null keys, addProperty stores JSON null, giving
            // {"track":null,"pinblock":null}.
            jsonObject.addProperty("track", element?.track2?.id)
            jsonObject.addProperty("pinblock", element?.pinBlock?.id)
            return jsonObject
        }

    }
}
