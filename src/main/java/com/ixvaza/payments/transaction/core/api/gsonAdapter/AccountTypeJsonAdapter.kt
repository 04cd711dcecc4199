/*
 * Serializes an AccountType as its bare code string ("CC" or "CA") instead of as a JSON object.
 */
package com.ixvaza.payments.transaction.core.api.gsonAdapter

import com.ixvaza.cps.model.model.AccountType
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

internal class AccountTypeJsonAdapter : JsonSerializer<AccountType> {
    override fun serialize(
        src: AccountType, type: Type?,
        jsonSerializationContext: JsonSerializationContext?
    ): JsonElement {
        // The when has no else branch, so it must be exhaustive: adding a constant to AccountType
        // breaks compilation here until that constant is mapped.
        return when (src) {
            AccountType.CC -> JsonPrimitive("CC")
            AccountType.CA -> JsonPrimitive("CA")
        }
    }
}
