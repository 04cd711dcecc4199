/*
 * Serializes a card entry mode into a JSON object holding the card data source and the contactless
 * and fallback flags. A null entry mode gives an empty object.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.others.gson.addOptionalProperty
import com.ixvaza.payments.transaction.model.gateway.GwEntryMode
import com.ixvaza.payments.transaction.model.gateway.GwEntryMode.Source
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class GwEntryModeJsonAdapter : JsonSerializer<GwEntryMode> {
    override fun serialize(
        src: GwEntryMode?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement = JsonObject().apply {
        if (src != null) {
            // Only the four listed sources write a cardDataSource key. Any other value, including
            // null, leaves the key out, so a null source with contactless set produces an object
            // holding only the flags.
            when (src.cardDataSource) {
                Source.Chip -> addProperty("cardDataSource", "CHIP")
                Source.MagneticStripe -> addProperty("cardDataSource", "MAGNETIC_STRIPE")
                Source.Keyed -> addProperty("cardDataSource", "KEYED")
                Source.Token -> addProperty("cardDataSource", "TOKEN")
                else -> Unit
            }
            addOptionalProperty("contactless", src.contactless)
            addOptionalProperty("fallback", src.fallback)
        }
    }
}
