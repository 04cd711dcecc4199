/*
 * Maps GwMerchant to and from a flat JSON object with merchantId, merchantName, merchantType, fiid
 * and logicalNetwork keys. The deserializer requires merchantId and a merchantType of exactly
 * AGGREGATOR or SELLER, and leaves the other three optional. The serializer writes only the fields
 * that are set. Both are exposed through gsonAdapterAppliers, paired with the same GwMerchant
 * type, for registration with Gson.
 */
package com.ixvaza.payments.transaction.api.gsonAdapter

import com.ixvaza.cps.apiclient.core.getOptionalString
import com.ixvaza.cps.others.gson.getStringOrThrow
import com.ixvaza.cps.utils.api.GsonAdapterApplier
import com.ixvaza.payments.transaction.model.gateway.GwMerchant
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object GwMerchantGsonAdapterDeclarations {

    const val INVALID_TYPE_MESSAGE: String = "Invalid Merchant Type. The valid types are: AGGREGATOR and SELLER"
    const val MISSING_ID: String = "Missing ID"

    /**
     * The getter builds a new list on each read. The deserializer and serializer entries share one
     * type, so both reading and writing GwMerchant go through this object.
     */
    val gsonAdapterAppliers: List<GsonAdapterApplier>
        get() = mutableListOf<GsonAdapterApplier>().apply {
            add(GsonAdapterApplier(object : TypeToken<GwMerchant>() {}.type, GwMerchantDeserializer()))
            add(GsonAdapterApplier(object : TypeToken<GwMerchant>() {}.type, GwMerchantSerializer()))
        }

    class GwMerchantDeserializer : JsonDeserializer<GwMerchant> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): GwMerchant {
            // asJsonObject throws IllegalStateException when the input is not a JSON object, for
            // example an array or a bare string.
            val jsonElement: JsonObject = json.asJsonObject

            val id: String = jsonElement.getStringOrThrow("merchantId", MISSING_ID)
            val name: String? = jsonElement.getOptionalString("merchantName")
            // Matching is exact and case-sensitive, so a value like "seller" or an absent key both
            // end in a failure carrying INVALID_TYPE_MESSAGE.
            val type: GwMerchant.Type = when (jsonElement.getStringOrThrow("merchantType", INVALID_TYPE_MESSAGE)) {
                "AGGREGATOR" -> GwMerchant.Type.Aggregator
                "SELLER" -> GwMerchant.Type.Seller
                else -> throw JsonParseException(INVALID_TYPE_MESSAGE)
            }
            val fiId: String? = jsonElement.getOptionalString("fiid")
            val logicalNetwork: String? = jsonElement.getOptionalString("logicalNetwork")

            return GwMerchant(
                id = id,
                type = type,
                name = name,
                fiid = fiId,
                logicalNetwork = logicalNetwork,
            )
        }
    }

    class GwMerchantSerializer : JsonSerializer<GwMerchant> {
        override fun serialize(
            element: GwMerchant?,
            type: Type?,
            context: JsonSerializationContext?
        ): JsonElement {
            // A null merchant serializes to an empty object {} rather than JSON null.
            return JsonObject().also { jsonObject ->
                element?.let {
                    when (it.type) {
                        GwMerchant.Type.Aggregator -> jsonObject.addProperty("merchantType", "AGGREGATOR")
                        GwMerchant.Type.Seller -> jsonObject.addProperty("merchantType", "SELLER")
                        // A merchant with no type is written without a merchantType key.
                        null -> {
                            //do nothing
                        }
                    }
                    jsonObject.addProperty("merchantId", element.id)
                    // Null optionals are left out, so a seller with only id m1 is written as
                    // {"merchantType":"SELLER","merchantId":"m1"}.
                    element.name?.let { value -> jsonObject.addProperty("merchantName", value) }
                    element.fiid?.let { value -> jsonObject.addProperty("fiid", value) }
                    element.logicalNetwork?.let { value -> jsonObject.addProperty("logicalNetwork", value) }
                }
            }
        }
    }
}
