/*
 * Builds an immutable card-read request. The Builder gathers read modes and transaction settings
 * on top of defaults, and build checks the one required field and copies the modes. Callers ask
 * about modes through hasReadMode rather than reading the set.
 */
package com.ixvaza.reader.reader

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.TransactionType
import com.ixvaza.cps.model.model.transaction.reader.CardInsertionStatus

/**
 * What a card read asks of the reader: the read modes allowed, the amount and type of the
 * transaction, the card insertion status required and the wait timeout in milliseconds.
 */
class ReaderTransactionRequest private constructor(
    private val readModes: Set<CardReadMode>,
    val transactionType: TransactionType,
    val cardInsertionStatus: CardInsertionStatus,
    val timeout: Long,
    val amount: BigDecimalMoney
) {
    /**
     * An empty set answers false for every mode.
     */
    fun hasReadMode(readMode: CardReadMode): Boolean = readModes.contains(readMode)

    override fun toString(): String =
        "ReaderTransactionRequest(readModes=$readModes, transactionType=$transactionType, " +
            "cardInsertionStatus=$cardInsertionStatus, timeout=$timeout, amount=$amount)"

    class Builder {
        /**
         * A set, so calling withSwipe twice adds Swipe only once.
         */
        private val readModes = mutableSetOf<CardReadMode>()
        /**
         * Defaults: a sale, any insertion status and a 60_000 ms wait, i.e. one minute, when the
         * caller sets none.
         */
        private var transactionType: TransactionType = TransactionType.Sale
        private var cardInsertionStatus: CardInsertionStatus = CardInsertionStatus.Any
        private var timeout: Long = 60_000L
        private var amount: BigDecimalMoney? = null

        fun withSwipe() = apply { readModes.add(CardReadMode.Swipe) }
        fun withNfc() = apply { readModes.add(CardReadMode.Nfc) }
        fun withChip() = apply { readModes.add(CardReadMode.Chip) }
        fun withTransactionType(transactionType: TransactionType) = apply { this.transactionType = transactionType }
        fun withCardInsertionStatus(cardInsertionStatus: CardInsertionStatus) =
            apply { this.cardInsertionStatus = cardInsertionStatus }
        /**
         * No range check: zero or negative values are passed through as given.
         */
        fun withTimeoutInMillis(timeout: Long) = apply { this.timeout = timeout }
        fun withAmount(amount: BigDecimalMoney) = apply { this.amount = amount }

        /**
         * Throws IllegalStateException with "amount is required" if withAmount was never called.
         * toSet copies the modes, so reusing the Builder does not change requests already built.
         */
        fun build() = ReaderTransactionRequest(
            readModes.toSet(),
            transactionType,
            cardInsertionStatus,
            timeout,
            checkNotNull(amount) { "amount is required" }
        )
    }
}
