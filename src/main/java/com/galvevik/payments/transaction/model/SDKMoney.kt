package com.galvevik.payments.transaction.model

import java.math.BigDecimal

/** The money value to be paid/refunded/reversed/etc */
data class SDKMoney(

    /**
     * The amount to be paid/refunded/reversed/etc.
     * The amount should be > 0 and in the currency expected minor units defined in the ISO4217 specification.
     * E.g. 1 USD = 100 cents, so 1.0 USD = $1.00
     */
    val amount: BigDecimal,

    /** The ISO4217 currency data */
    val currency: SDKCurrency
) {

    /**
     * Builds the SDKCurrency from its three parts, in numeric, alphabetic, then symbol order. The
     * suppression silences the inspection suggesting this constructor be private.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    constructor(
        amount: BigDecimal,
        currencyNumericCode: String,
        currencyAlphabeticCode: String,
        currencySymbol: String
    ) : this(amount, SDKCurrency(currencyNumericCode, currencyAlphabeticCode, currencySymbol))
}
