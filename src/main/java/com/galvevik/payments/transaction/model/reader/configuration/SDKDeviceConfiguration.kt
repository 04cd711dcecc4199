/*
 * Holds reader device settings as a map from setting Type to value and turns them into the reader
 * library's ReaderConfiguration. Values are gathered by Builder, whose typed setters fix each
 * value's runtime type. asReaderConfiguration relies on those types when it casts each entry back.
 * Only settings that were set are passed on, and money limits are converted to the library's money
 * and currency types on the way.
 */
package com.galvevik.payments.transaction.model.reader.configuration

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialCurrency
import com.ixvaza.cps.model.model.reader.config.PinEncryptionAlgorithm
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.galvevik.payments.transaction.model.SDKCurrency
import com.galvevik.payments.transaction.model.SDKMoney

class SDKDeviceConfiguration private constructor(
    internal val items: Map<Type, Any>
) {
    enum class Type {
        CountryCode,
        TerminalCapabilties,
        ContactCvmLimit,
        ContactlessCvmLimit,
        TerminalDefaultTransactionQualifiers,
    }

    class Builder {
        private val items = mutableMapOf<Type, Any>()

        /**
         * The last call wins: setting the same Type twice replaces the earlier value in the map.
         */
        private fun addItem(type: Type, value: Any) = apply {
            items[type] = value
        }

        fun countryCode(value: String) = addItem(Type.CountryCode, value)
        fun terminalCapabilities(value: String) = addItem(Type.TerminalCapabilties, value)
        fun terminalDefaultTransactionQualifiers(value: String) = addItem(Type.TerminalDefaultTransactionQualifiers, value)
        fun contactCvmLimit(value: SDKMoney) = addItem(Type.ContactCvmLimit, value)
        fun contactlessCvmLimit(value: SDKMoney) = addItem(Type.ContactlessCvmLimit, value)

        /**
         * toMap copies the entries, so later builder calls do not change configurations already
         * built.
         */
        fun build() = SDKDeviceConfiguration(items.toMap())
    }

    /**
     * Carries the amount, numeric code and symbol over unchanged; only the exponent needs mapping
     * between the two enums.
     */
    private fun SDKMoney.toBigDecimalMoney(): BigDecimalMoney = BigDecimalMoney(
        amount,
        MaterialCurrency(
            currency.numericCode,
            currency.symbol,
            currency.exponent.toExponent()
        )
    )

    private fun SDKCurrency.SDKExponent.toExponent(): MaterialCurrency.Exponent = when (this) {
        SDKCurrency.SDKExponent.ZERO -> MaterialCurrency.Exponent.ZERO
        SDKCurrency.SDKExponent.TWO -> MaterialCurrency.Exponent.TWO
    }

    /**
     * PIN encryption is always DUKPT, whatever the items hold. Each entry then feeds its matching
     * builder setter, and settings never set are never passed to the builder.
     */
    fun asReaderConfiguration(): ReaderConfiguration {
        val builder = ReaderConfiguration.Builder()
            .pinEncryptionAlgorithm(PinEncryptionAlgorithm.DUKPT)

        // Each cast matches the type its Builder setter stored: String for the code, capability
        // and qualifier settings, and SDKMoney for the two CVM limits. For example,
        // contactCvmLimit(m) stores m under ContactCvmLimit, and here m is cast back and
        // converted.
        items.entries.forEach { entry ->
            when (entry.key) {
                Type.CountryCode -> {
                    builder.countryCode(entry.value as String)
                }

                Type.TerminalCapabilties -> {
                    builder.terminalCapabilities(entry.value as String)
                }

                Type.ContactCvmLimit -> {
                    builder.contactCvmLimit((entry.value as SDKMoney).toBigDecimalMoney())
                }

                Type.ContactlessCvmLimit -> {
                    builder.contactlessCvmLimit((entry.value as SDKMoney).toBigDecimalMoney())
                }

                Type.TerminalDefaultTransactionQualifiers -> {
                    builder.terminalDefaultTransactionQualifiers(entry.value as String)
                }
            }
        }

        return builder.build()
    }

    override fun equals(other: Any?): Boolean {
        // Any other type yields null, which never equals the map. Otherwise two configurations are
        // equal when their maps hold the same entries, matching hashCode.
        return (other as? SDKDeviceConfiguration)?.items == items
    }

    override fun hashCode(): Int = items.hashCode()
}
