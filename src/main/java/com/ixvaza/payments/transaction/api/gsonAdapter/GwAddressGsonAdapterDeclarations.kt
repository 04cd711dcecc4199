/*
 * Converts GwAddress to and from JSON. gsonAdapterAppliers registers both directions under the
 * same GwAddress type, with one applier holding the deserializer and one the serializer, and
 * builds a fresh list on each read. The two address lines are optional in both directions. City,
 * country code, postal code and state are required when reading, and each failure carries its own
 * message from the constants at the end.
 */
package com.ixvaza.payments.transaction.api.gsonAdapter

import com.ixvaza.cps.apiclient.core.getOptionalString
import com.ixvaza.cps.others.gson.addOptionalProperty
import com.ixvaza.cps.others.gson.getStringOrThrow
import com.ixvaza.cps.utils.api.GsonAdapterApplier
import com.ixvaza.payments.transaction.model.gateway.GwAddress
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object GwAddressGsonAdapterDeclarations {
    val gsonAdapterAppliers: MutableList<GsonAdapterApplier>
        get() {
            val listToReturn: MutableList<GsonAdapterApplier> = ArrayList()

            listToReturn.add(
                GsonAdapterApplier(
                    object : TypeToken<GwAddress>() {}.type,
                    GwAddressDeserializer()
                )
            )
            listToReturn.add(
                GsonAdapterApplier(
                    object : TypeToken<GwAddress>() {}.type,
                    GwAddressSerializer()
                )
            )

            return listToReturn
        }

    class GwAddressSerializer : JsonSerializer<GwAddress> {

        override fun serialize(
            src: GwAddress?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement {
            val jsonObject = JsonObject()

            // A null address is written as an empty JSON object, not as JSON null.
            if (src != null) {
                // The optional helper is used only for the two address lines; the remaining four
                // fields go through addProperty and are written whatever their value.
                jsonObject.addOptionalProperty("addressLine1", src.addressLine1)
                jsonObject.addOptionalProperty("addressLine2", src.addressLine2)
                jsonObject.addProperty("city", src.city)
                jsonObject.addProperty("countryCode", src.countryCode)
                jsonObject.addProperty("postalCode", src.postalCode)
                jsonObject.addProperty("state", src.state)
            }

            return jsonObject
        }
    }

    class GwAddressDeserializer : JsonDeserializer<GwAddress> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): GwAddress {
            val jsonObject = json.asJsonObject

            // Required fields are checked in argument order, so an object missing both city and
            // state reports MISSING_CITY.
            return GwAddress(
                addressLine1 = jsonObject
                    .getOptionalString("addressLine1"),
                addressLine2 = jsonObject
                    .getOptionalString("addressLine2"),
                city = jsonObject.getStringOrThrow("city", MISSING_CITY),
                countryCode = jsonObject.getStringOrThrow("countryCode", MISSING_COUNTRY_CODE),
                postalCode = jsonObject.getStringOrThrow("postalCode", MISSING_POSTAL_CODE),
                state = jsonObject.getStringOrThrow("state", MISSING_STATE_CODE),
            )
        }
    }

    /**
     * Messages passed to getStringOrThrow, one per required field.
     */
    const val MISSING_CITY = "Missing city"
    const val MISSING_COUNTRY_CODE = "Missing country code"

    const val MISSING_POSTAL_CODE = "Missing postal code"
    const val MISSING_STATE_CODE = "Missing state code"

}
