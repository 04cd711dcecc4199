/*
 * Serializes a GwSensitiveDataItem into a Gson JsonObject with a "type" string taken from the
 * item's label and one nested object named after the encryption scheme. The nested object always
 * carries the scheme's encryptedData plus any scheme-specific fields. It is attached to the outer
 * object under "dukpt", "rsaAes" or "tdes".
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.others.gson.addOptionalProperty
import com.ixvaza.payments.transaction.model.gateway.GwSensitiveDataItem
import com.ixvaza.payments.transaction.model.gateway.GwSensitiveDataScheme
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class GwSensitiveDataItemJsonAdapter : JsonSerializer<GwSensitiveDataItem> {

    override fun serialize(
        sensitiveDataItem: GwSensitiveDataItem,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // The outer@ label lets the inner apply blocks reach the top-level object, because a plain
        // this inside them means the nested scheme object.
        return JsonObject().apply outer@{
            when (sensitiveDataItem.label) {
                GwSensitiveDataItem.Type.CARD_DATA -> this.addProperty("type", "CARD_DATA")
                GwSensitiveDataItem.Type.PINBLOCK -> this.addProperty("type", "PINBLOCK")
            }

            JsonObject().apply {
                addProperty("encryptedData", sensitiveDataItem.scheme.encryptedData)
                when (val scheme = sensitiveDataItem.scheme) {
                    is GwSensitiveDataScheme.DUKPT -> {
                        // ksn goes through addOptionalProperty, while encryptedData above is
                        // written with plain addProperty.
                        addOptionalProperty("ksn", (sensitiveDataItem.scheme as GwSensitiveDataScheme.DUKPT).ksn)
                        this@outer.add("dukpt", this)
                    }
                    is GwSensitiveDataScheme.RSA_AES -> {
                        val rsaAesScheme = sensitiveDataItem.scheme as GwSensitiveDataScheme.RSA_AES
                        // RSA_AES adds one more nested "key" object, giving
                        // {"rsaAes":{"encryptedData":…,"key":{"id":…,"encryptedValue":…}}}.
                        JsonObject().apply {
                            addProperty("id", rsaAesScheme.keyId)
                            addProperty("encryptedValue", rsaAesScheme.encryptedValue)
                        }.let { this.add("key", it) }
                        this@outer.add("rsaAes", this)
                    }
                    is GwSensitiveDataScheme.TDES -> {
                        // TDES adds nothing beyond encryptedData.
                        this@outer.add("tdes", this)
                    }
                }
            }
        }
    }
}
