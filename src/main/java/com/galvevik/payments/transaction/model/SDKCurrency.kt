/*
 * Describes a currency by numeric and alphabetic codes, symbol and exponent, with companion
 * factories for preset currencies.
 */
package com.galvevik.payments.transaction.model

data class SDKCurrency(
    val numericCode: String,
    val alphabeticCode: String,
    val symbol: String,
    val exponent: SDKExponent = SDKExponent.TWO
) {
    enum class SDKExponent { ZERO, TWO }

    companion object {
        /**
         * Each call builds a new instance; all three presets share the "$" symbol and exponent
         * TWO.
         */
        fun usd() = SDKCurrency("840", "USD", "$", SDKExponent.TWO)
        fun ars() = SDKCurrency("032", "ARS", "$", SDKExponent.TWO)
        fun cop() = SDKCurrency("170", "COP", "$", SDKExponent.TWO)
    }
}
