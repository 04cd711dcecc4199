/*
 * Wraps a card brand, given as free text, in a value type.
 */
package com.galvevik.payments.transaction.model.reader.card

data class SDKCardBrand(
    val brand: String
)
