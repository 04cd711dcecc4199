/*
 * Turns a JSON object into AdditionalCardData. It maps a free-text brand onto a small set of
 * CardBrand values, maps a strictly checked cardType onto CardType, and passes cvv through as
 * read. The gsonAdapterAppliers property pairs the AdditionalCardData type with this deserializer
 * so Gson setup code can register it.
 */
package com.ixvaza.payments.transaction.api.gsonAdapter

import com.ixvaza.cps.apiclient.core.getOptionalString
import com.ixvaza.cps.utils.api.GsonAdapterApplier
import com.ixvaza.payments.transaction.model.AdditionalCardData
import com.ixvaza.payments.transaction.model.CardBrand
import com.ixvaza.payments.transaction.model.CardType
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object AdditionalCardDataGsonAdapterDeclarations {
    /**
     * Each read of this property builds a new list, so callers may add to what they get without
     * affecting later reads.
     */
    val gsonAdapterAppliers: MutableList<GsonAdapterApplier>
        get() {
            val listToReturn: MutableList<GsonAdapterApplier> = ArrayList()


            listToReturn.add(
                GsonAdapterApplier(
                    object : TypeToken<AdditionalCardData>() {}.type,
                    AdditionalCardDataDeserializer()
                )
            )

            return listToReturn
        }

    class AdditionalCardDataDeserializer : JsonDeserializer<AdditionalCardData> {

        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): AdditionalCardData {
            val jsonObject = json.asJsonObject
            // MAESTRO cards are reported with the MASTER brand
            val brand: CardBrand? = when (jsonObject.getOptionalString("brand")?.uppercase() ?: "") {
                "VISA" -> CardBrand("VISA")
                "MASTER" -> CardBrand("MASTER")
                "MAESTRO" -> CardBrand("MASTER")
                "AMEX" -> CardBrand("AMEX")
                else -> null
            }

            // Unlike brand, the card type is compared exactly as given, so "credit" or an absent
            // field reaches the exception and aborts the whole parse.
            val type: CardType = when (jsonObject.getOptionalString("cardType") ?: "") {
                "CREDIT" -> CardType.CREDIT
                "DEBIT" -> CardType.DEBIT
                else -> throw JsonParseException(INVALID_TYPE_MESSAGE)
            }


            val cvv = jsonObject.getOptionalString("cvv")

            return AdditionalCardData(
                brand, type, cvv
            )
        }

    }

    const val INVALID_TYPE_MESSAGE =
        "Invalid Card Type. The valid types are: CREDIT and DEBIT"
    const val INVALID_CARD_BRAND_MESSAGE =
        "Invalid Card Brand. The valid types are: VISA, MASTER, MAESTRO and AMEX or null"
}
