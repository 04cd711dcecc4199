package com.ixvaza.payments.transaction.model.gateway

/**
 * How the card data were captured. A contactless read has source Chip and contactless true.
 */
data class GwEntryMode(
    val cardDataSource: Source,
    val contactless: Boolean,
    val fallback: Boolean
) {
    enum class Source {
        Chip,
        MagneticStripe,
        Keyed,
        Token
    }
}
