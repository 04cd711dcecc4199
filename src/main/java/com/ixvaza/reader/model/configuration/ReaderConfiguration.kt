/*
 * Collects reader settings in a mutable Builder and freezes them into a ReaderConfiguration. Each
 * setter stores its value under a fixed Type key, and build takes a snapshot of that map. The PIN
 * encryption algorithm is kept apart from items and stays null unless it is set.
 */
package com.ixvaza.reader.model.configuration

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.reader.config.PinEncryptionAlgorithm

/**
 * The settings to write on the reader, keyed by Type; unset types are left out of items.
 */
class ReaderConfiguration private constructor(
    val items: Map<Type, Any>,
    val pinEncryptionAlgorithm: PinEncryptionAlgorithm?
) {
    enum class Type {
        CountryCode,
        TerminalCapabilities,
        ContactCvmLimit,
        ContactlessCvmLimit,
        TerminalDefaultTransactionQualifiers
    }

    class Builder {
        private val items = mutableMapOf<Type, Any>()
        private var pinEncryptionAlgorithm: PinEncryptionAlgorithm? = null

        /**
         * Setting the same type twice keeps only the last value.
         */
        private fun addItem(type: Type, value: Any) = apply { items[type] = value }

        fun pinEncryptionAlgorithm(value: PinEncryptionAlgorithm) = apply { pinEncryptionAlgorithm = value }
        fun countryCode(value: String) = addItem(Type.CountryCode, value)
        fun terminalCapabilities(value: String) = addItem(Type.TerminalCapabilities, value)
        fun contactCvmLimit(value: BigDecimalMoney) = addItem(Type.ContactCvmLimit, value)
        fun contactlessCvmLimit(value: BigDecimalMoney) = addItem(Type.ContactlessCvmLimit, value)
        fun terminalDefaultTransactionQualifiers(value: String) =
            addItem(Type.TerminalDefaultTransactionQualifiers, value)

        /**
         * toMap copies the map, so later Builder calls do not change a configuration already
         * built.
         */
        fun build() = ReaderConfiguration(items.toMap(), pinEncryptionAlgorithm)
    }
}
