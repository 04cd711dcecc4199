package com.ixvaza.cps.model.model

import java.io.Serializable
import java.util.Currency

/**
 * A currency known by its ISO 4217 numeric code; the alphabetic code is looked up from it.
 */
data class MaterialCurrency(
    val numericCode: String,
    val symbol: String,
    val exponent: Exponent = Exponent.TWO
) : Serializable {

    /** Digits after the decimal point: ZERO for whole units, TWO for cents. */
    enum class Exponent { ZERO, TWO }

    class IsoCode(val numeric: String, val alphabetic: String) : Serializable

    val code: String get() = numericCode

    /** An unknown numeric code gives an empty alphabetic code. */
    val isoCode: IsoCode
        get() = IsoCode(
            numericCode,
            Currency.getAvailableCurrencies()
                .firstOrNull { it.numericCodeAsString == numericCode }?.currencyCode ?: ""
        )

    val name_en: String get() = isoCode.alphabetic
}
