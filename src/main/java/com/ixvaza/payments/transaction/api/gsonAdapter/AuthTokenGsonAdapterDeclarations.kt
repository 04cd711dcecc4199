/*
 * Reads a token response into an AuthToken, keeping only the access_token string and always
 * marking the token as Bearer. The adapters property exposes this deserializer for registration
 * under the AuthToken type.
 */
package com.ixvaza.payments.transaction.api.gsonAdapter

import com.ixvaza.cps.apiclient.core.AuthToken
import com.ixvaza.cps.utils.api.GsonAdapterApplier
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object AuthTokenGsonAdapterDeclarations {

    val adapters: MutableList<GsonAdapterApplier>
        get() {
            val listToReturn: MutableList<GsonAdapterApplier> = ArrayList()
            listToReturn.add(
                GsonAdapterApplier(
                    object : TypeToken<AuthToken>() {}.type,
                    AuthTokenSerializer()
                )
            )

            return listToReturn
        }

    class AuthTokenSerializer : JsonDeserializer<AuthToken> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): AuthToken {
            val jsonObject = json.asJsonObject

            // Other fields, including any token type the server sends, are ignored. If
            // access_token is absent, get returns null, and the call fails with a
            // NullPointerException rather than a JsonParseException.
            return AuthToken(
                jsonObject.get("access_token").asString,
                type = AuthToken.Type.Bearer
            )
        }
    }

}
