/*
 * Builds the card info JSON. The card type is written only for Debit or Credit, and the brand is
 * always written. CVV and expiration date are written through the optional helpers. Plain TLV data
 * is encoded to a string only when there is some. Sensitive data is delegated to Gson's context so
 * that its own adapter applies.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.others.gson.addOptional
import com.ixvaza.cps.others.gson.addOptionalProperty
import com.ixvaza.payments.transaction.model.gateway.GwCardInfo
import com.ixvaza.reader.model.extensions.toTlvString
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

internal class GwCardInfoJsonAdapter : JsonSerializer<GwCardInfo> {
    override fun serialize(
        cardInfo: GwCardInfo,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement {
        val jsonObject = JsonObject()
        // Any other card type leaves the cardType key out entirely rather than writing a
        // placeholder.
        when (cardInfo.cardType) {
            GwCardInfo.Type.Debit -> jsonObject.addProperty(JsonKey.CardType, "DEBIT")
            GwCardInfo.Type.Credit -> jsonObject.addProperty(JsonKey.CardType, "CREDIT")
            else -> Unit
        }

        jsonObject.addProperty(JsonKey.Brand, cardInfo.brand)
        jsonObject.addOptionalProperty(JsonKey.CVV, cardInfo.cvv)
        jsonObject.addOptionalProperty(JsonKey.ExpirationDate, cardInfo.expirationDate)
        // The key is added only when the TLV data is present and converts to a non-null, non-empty
        // string. An empty tag list therefore omits plainTlvData.
        cardInfo.plainTlvData?.let { tlvs ->
            tlvs.toTlvString()?.takeIf { it.isNotEmpty() }?.let {
                jsonObject.addProperty(JsonKey.PlainTVLData, it)
            }
        }
        jsonObject.addOptional(
            JsonKey.SensitiveData,
            context.serialize(cardInfo.sensitiveData)
        )
        return jsonObject
    }

    private object JsonKey {
        const val CardType = "cardType"
        const val Brand = "brand"
        const val CVV = "cvv"
        const val ExpirationDate = "expirationDate"
        const val PlainTVLData = "plainTlvData"
        const val SensitiveData = "sensitiveData"
    }
}
