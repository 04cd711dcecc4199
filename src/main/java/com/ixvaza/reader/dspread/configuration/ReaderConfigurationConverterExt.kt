/*
 * Turns a map of reader configuration entries into tag-plus-value strings, checking each value's
 * type, length and hex form and throwing InvalidReaderConfigurationException at the first entry
 * that fails. Amounts become twelve-digit strings with the decimal point dropped, and the
 * contactless limit can also be read alone, as is or raised by one unit of its exponent.
 */
package com.ixvaza.reader.dspread.configuration

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialCurrency
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.model.exceptions.InvalidReaderConfigurationException

import java.math.BigDecimal
import java.util.Locale

/**
 * Matches the whole string, so an empty value or one holding any non-hex character such as 'G' or
 * a space is rejected; returns the same item for chaining.
 */
private fun ConfigurationItem<String>.validateHexadecimal() = apply {
    val hexadecimalRegex = Regex("[0-9a-fA-F]+")

    if (!value.matches(hexadecimalRegex)) {
        throw InvalidReaderConfigurationException("$key configuration must be an hexadecimal value. Received: $value")
    }
}

private fun ConfigurationItem<String>.validateLength(expectedLenght: Int) = apply {
    if (value.length != expectedLenght) {
        throw InvalidReaderConfigurationException("$key configuration must has lenght : $expectedLenght. Lenght was: ${value.length}")
    }
}

private fun BigDecimalMoney.formatExponentPlusOne(): String {

    // The when has no else, so it covers each Exponent constant; ZERO adds a whole unit and TWO
    // adds 0.01, e.g. 50.00 with TWO becomes 50.01 and then 000000005001.
    val exponent = when (currency.exponent) {
        MaterialCurrency.Exponent.ZERO -> 1.toBigDecimal()
        MaterialCurrency.Exponent.TWO -> 0.01.toBigDecimal()
    }

    val modifiedAmount = moneyAmount.add(exponent)

    return modifiedAmount.formatAmountDigits()
}

/**
 * Uses the digits of the plain string, so scale matters: 50.00 gives 000000005000 but 50 gives
 * 000000000050; a minus sign is dropped too, and digit strings past Int range make toInt throw
 * NumberFormatException.
 */
private fun BigDecimal.formatAmountDigits() = toPlainString().replace("[^0-9]".toRegex(), "")
    .toInt().let { String.format(Locale.ROOT, "%012d", it) }

/**
 * Produces one string per entry in the map's iteration order; a null or wrongly typed value fails
 * the as? cast and throws.
 */
fun Map<ReaderConfiguration.Type, *>.asTags() = map {
    when (it.key) {
        ReaderConfiguration.Type.CountryCode -> ConfigurationItem(
            it.key,
            it.value as? String ?: throw InvalidReaderConfigurationException("${it.key} configuration must be a ${String::class.simpleName}")
        ).validateLength(4).validateHexadecimal().value.run { "9F1A$this" }

        ReaderConfiguration.Type.TerminalCapabilities -> ConfigurationItem(
            it.key,
            it.value as? String ?: throw InvalidReaderConfigurationException("${it.key} configuration must be a ${String::class.simpleName}")
        ).validateLength(6).validateHexadecimal().value.run { "9F33$this" }

        ReaderConfiguration.Type.ContactCvmLimit -> ConfigurationItem(
            it.key,
            it.value as? BigDecimalMoney
                ?: throw InvalidReaderConfigurationException("${it.key} configuration must be a ${BigDecimalMoney::class.simpleName}")
        ).let { config -> config.value.moneyAmount.formatAmountDigits() }.run { "DF21$this" }

        ReaderConfiguration.Type.ContactlessCvmLimit -> ConfigurationItem(
            it.key,
            it.value as? BigDecimalMoney
                ?: throw InvalidReaderConfigurationException("${it.key} configuration must be a ${BigDecimalMoney::class.simpleName}")
        ).let { config -> config.value.moneyAmount.formatAmountDigits() }.run { "DF78$this" }

        ReaderConfiguration.Type.TerminalDefaultTransactionQualifiers -> ConfigurationItem(
            it.key,
            it.value as? String ?: throw InvalidReaderConfigurationException("${it.key} configuration must be a ${String::class.simpleName}")
        ).validateHexadecimal().value.run { "9F66$this" }
    }
}

/**
 * Devuelve como contactless limit el contactless limit que especificamos + 1 unidad de lo que sea el exponente.
 */
fun Map<ReaderConfiguration.Type, *>.getContactlessCvmLimitWithExponentPlusOne(): String =
    (this[ReaderConfiguration.Type.ContactlessCvmLimit] as? BigDecimalMoney
        ?: throw InvalidReaderConfigurationException("ReaderConfiguration.Type.ContactlessCvmLimit configuration must be a BigDecimalMoney"))
        .formatExponentPlusOne()

/**
 * Same lookup as the function above but without adding a unit; a missing key throws because the
 * null fails the cast.
 */
fun Map<ReaderConfiguration.Type, *>.getContactlessCvmLimit(): String =
    (this[ReaderConfiguration.Type.ContactlessCvmLimit] as? BigDecimalMoney
        ?: throw InvalidReaderConfigurationException("ReaderConfiguration.Type.ContactlessCvmLimit configuration must be a BigDecimalMoney"))
        .moneyAmount.formatAmountDigits()
