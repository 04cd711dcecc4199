/*
 * Models a card read during a transaction as one of two closed variants. A swiped magnetic card
 * always has read mode Swipe, while an EMV card accepts any read mode except Swipe. Both variants
 * share holder name and masked PAN, and each decides hasChip its own way. Constructors are
 * internal, so instances are created only inside this module.
 */
package com.galvevik.payments.transaction.model.reader.card

import com.galvevik.payments.transaction.model.reader.SDKCardReadMode

sealed class SDKTransactionCard private constructor(
    val cardReadMode: SDKCardReadMode,
    val cardHolderName: String?,
    val maskedPan: String?
) {
    abstract val hasChip: Boolean

    class Magnetic internal constructor(
        cardHolderName: String?,
        maskedPan: String?,
        val serviceCode: String?,
        val pinProvided: Boolean,
    ) : SDKTransactionCard(
        SDKCardReadMode.Swipe,
        cardHolderName,
        maskedPan
    ) {
        // A service code starting with '2' or '6' marks a chip card
        override val hasChip: Boolean
            get() {
                // A null service code falls to else, so hasChip is false. "201" yields '2' and
                // true, while "101" yields false.
                return when (serviceCode?.get(0)) {
                    '2', '6' -> true
                    else -> false
                }
            }
    }

    class Emv internal constructor(
        cardReadMode: SDKCardReadMode,
        cardHolderName: String?,
        maskedPan: String?,
        val emvApp: SDKEmvApp?,
        val cvmResult: SDKCvmResult?
    ) : SDKTransactionCard(
        cardReadMode,
        cardHolderName,
        maskedPan
    ) {
        override val hasChip: Boolean
            get() = true

        /**
         * Runs after the base constructor. Rejecting Swipe here keeps that mode exclusive to
         * Magnetic by throwing IllegalArgumentException at construction.
         */
        init {
            if (cardReadMode == SDKCardReadMode.Swipe)
                throw IllegalArgumentException("Swipe Mode cannot be used in an EMV Transaction")
        }
    }
}
