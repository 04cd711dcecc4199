/*
 * Converts GwEstablishment to and from JSON, including a nested address and an optional nested
 * intermediary establishment. gsonAdapterAppliers puts a deserializer and a serializer for the
 * same type into a new list on each read. Nested objects are handed to the Gson context. The
 * address therefore uses whatever adapter is registered for GwAddress, and the intermediary
 * re-enters the adapter registered for GwEstablishment, which allows chains of intermediaries. The
 * establishment type travels as the strings END_MERCHANT and INTERMEDIARY, and legalName and
 * establishmentType are required when reading.
 */
package com.ixvaza.payments.transaction.api.gsonAdapter

import com.ixvaza.cps.apiclient.core.getOptionalString
import com.ixvaza.cps.others.gson.addOptional
import com.ixvaza.cps.others.gson.addOptionalProperty
import com.ixvaza.cps.others.gson.getOptionalJsonObject
import com.ixvaza.cps.others.gson.getStringOrThrow
import com.ixvaza.cps.utils.api.GsonAdapterApplier
import com.ixvaza.payments.transaction.model.gateway.GwAddress
import com.ixvaza.payments.transaction.model.gateway.GwEstablishment
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object GwEstablishmentGsonAdapterDeclarations {
    val gsonAdapterAppliers: MutableList<GsonAdapterApplier>
        get() {
            val listToReturn: MutableList<GsonAdapterApplier> = ArrayList()

            listToReturn.add(
                GsonAdapterApplier(
                    object : TypeToken<GwEstablishment>() {}.type,
                    GwEstablishmentDeserializer()
                )
            )
            listToReturn.add(
                GsonAdapterApplier(
                    object : TypeToken<GwEstablishment>() {}.type,
                    GwEstablishmentSerializer()
                )
            )

            return listToReturn
        }

    class GwEstablishmentSerializer : JsonSerializer<GwEstablishment?> {
        /**
         * Each type maps to the same string the deserializer expects, so a value written here
         * reads back as the same type.
         */
        private fun establishmentTypeToJson(establishmentType: GwEstablishment.Type): JsonElement {
            return when (establishmentType) {
                GwEstablishment.Type.EndMerchant -> JsonPrimitive("END_MERCHANT")
                GwEstablishment.Type.Intermediary -> JsonPrimitive("INTERMEDIARY")
                else -> throw JsonParseException(
                    INVALID_TYPE_MESSAGE
                )
            }
        }

        /**
         * A null source yields an empty object rather than JSON null. For a non-null source,
         * legalName and establishmentType are always written, while every other field goes through
         * an optional helper.
         */
        override fun serialize(
            src: GwEstablishment?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {
            val jsonObject = JsonObject()


            if (src != null) {
                // The address is serialized through the context so the GwAddress serializer's
                // rules apply. With no context, serialize is not called and addOptional receives
                // null.
                jsonObject.addOptional("address", context?.serialize(src.address))
                jsonObject.addOptionalProperty("businessCategoryCode", src.businessCategoryCode)
                jsonObject.addOptionalProperty("docNumber", src.docNumber)
                jsonObject.addOptionalProperty("docType", src.docType)
                jsonObject.addOptionalProperty("email", src.email)
                jsonObject.addProperty("legalName", src.legalName)
                jsonObject.addOptionalProperty("phoneNumber", src.phoneNumber)
                jsonObject.addOptionalProperty("tradeName", src.tradeName)
                jsonObject.add(
                    "establishmentType",
                    establishmentTypeToJson(src.establishmentType)
                )

                // The intermediary is serialized the same way, recursing into the registered
                // serializer once for each level of nesting.
                jsonObject.addOptional("intermediary", context?.serialize(src.intermediary))
            }

            return jsonObject
        }
    }

    class GwEstablishmentDeserializer : JsonDeserializer<GwEstablishment> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): GwEstablishment {
            // Input that is not a JSON object fails here with Gson's IllegalStateException, which
            // is not wrapped in JsonParseException.
            val jsonObject = json.asJsonObject

            // The address and intermediary are parsed only when getOptionalJsonObject returns an
            // object, and then through the context. A present address that lacks a city therefore
            // fails the whole establishment. establishmentType is matched case-sensitively, so
            // both a missing value and an unknown one such as "end_merchant" raise
            // INVALID_TYPE_MESSAGE.
            return GwEstablishment(
                address = jsonObject
                    .getOptionalJsonObject("address")
                    ?.let { context.deserialize(it, GwAddress::class.java) },

                businessCategoryCode = jsonObject
                    .getOptionalString("businessCategoryCode"),

                docNumber =
                jsonObject.getOptionalString("docNumber"),

                docType = jsonObject.getOptionalString("docType"),

                email = jsonObject.getOptionalString("email"),

                legalName = jsonObject.getStringOrThrow("legalName", MISSING_LEGAL_NAME),

                phoneNumber = jsonObject
                    .getOptionalString("phoneNumber"),

                tradeName = jsonObject
                    .getOptionalString("tradeName"),

                establishmentType = when (
                    val establishmentType = jsonObject
                        .getStringOrThrow("establishmentType", INVALID_TYPE_MESSAGE)
                ) {
                    "END_MERCHANT" -> GwEstablishment.Type.EndMerchant
                    "INTERMEDIARY" -> GwEstablishment.Type.Intermediary
                    else -> throw JsonParseException(INVALID_TYPE_MESSAGE)
                },

                intermediary = jsonObject
                    .getOptionalJsonObject("intermediary")
                    ?.let { context.deserialize(it, GwEstablishment::class.java) }


            )


        }
    }

    const val MISSING_LEGAL_NAME = "Missing legal name"
    /**
     * This constant shares its name with the card-type message in
     * AdditionalCardDataGsonAdapterDeclarations; code inside each object resolves the unqualified
     * name to its own constant.
     */
    const val INVALID_TYPE_MESSAGE =
        "Invalid Establishment Type. The valid types are: END_MERCHANT and INTERMEDIARY"
}
