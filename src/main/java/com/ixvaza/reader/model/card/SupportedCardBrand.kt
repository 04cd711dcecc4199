/*
 * The brand an Emv card reports, with UNKNOWN covering any brand not listed.
 */
package com.ixvaza.reader.model.card

enum class SupportedCardBrand {
    AMEX,
    VISA,
    MASTERCARD,
    UNKNOWN
}
