/*
 * Models what a card read can produce, and tags each result with the CardReadMode it came from. A
 * result is either a swiped magnetic card or part of an EMV flow. The EMV flow is split into chip
 * steps (inserted, app selection, going online, online outcome) and contactless steps, plus a PIN
 * step that works with any mode. Several subclasses define equals over their mode and payload, so
 * results are compared by content rather than by identity.
 */
package com.ixvaza.reader.model.card

import androidx.lifecycle.LiveData

import com.ixvaza.cps.model.checkout.model.bankCard.EncryptedData
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.card.EmvApp
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.operation.ReaderError

/** For read card operations */
sealed class ReadCardResult(val mode: CardReadMode) {
    class Swipe(val card: TransactionCard.Magnetic) : ReadCardResult(CardReadMode.Swipe) {

        override fun equals(other: Any?): Boolean {
            if (other !is Swipe) {
                return false
            }
            return this.mode == other.mode && this.card == other.card
        }

        /**
         * True once a PIN block is attached to the card, for example after calling withPinData.
         */
        val hasPinData get() = card.pinData != null

        override fun toString(): String = this::class.simpleName + "(card=${card}"

        /**
         * Builds a new Magnetic card that copies every field of the current card except pinData,
         * which is replaced. The current result is left unchanged.
         */
        fun withPinData(pinData: EncryptedData): Swipe {
            return Swipe(
                TransactionCard.Magnetic(
                    card.maskedPan,
                    card.expireDate,
                    card.cardHolderName,
                    card.serviceCode,
                    card.trackData,
                    pinData,
                    card.isFallback
                )
            )
        }
    }

    sealed class Emv(mode: CardReadMode) : ReadCardResult(mode) {

        sealed class Chip : Emv(CardReadMode.Chip) {
            object Inserted : Chip()

            class MustSelectEmvApp(val apps: List<EmvApp>) : Chip() {

                override fun equals(other: Any?): Boolean {
                    if (other !is MustSelectEmvApp) {
                        return false
                    }
                    // Uses list equality, so the same apps in a different order do not match.
                    return this.mode == other.mode && this.apps == other.apps
                }

            }

            class MustGoOnline(val card: TransactionCard.Emv) : Chip() {

                override fun equals(other: Any?): Boolean {
                    if (other !is MustGoOnline) {
                        return false
                    }
                    return this.mode == other.mode && this.card == other.card
                }
            }

            sealed class OnlineResult : Chip() {
                class Approved(val card: TransactionCard.Emv) : OnlineResult() {
                    override fun equals(other: Any?): Boolean {
                        if (other !is Approved) {
                            return false
                        }
                        return this.mode == other.mode && this.card == other.card
                    }
                }
                object Declined : OnlineResult()

            }

        }

        /**
         * Contactless results. Unlike the chip side, the Nfc online Approved result carries no
         * card.
         */
        sealed class Nfc : Emv(CardReadMode.Nfc) {
            class MustGoOnline(val card: TransactionCard.Emv) : Nfc()

            sealed class OnlineResult : Nfc() {
                object Approved : OnlineResult()
                object Declined : OnlineResult()
            }
        }

        /**
         * PIN step of the read; [proceed] continues the card read.
         * */
        class Pin(
            cardReadMode: CardReadMode,
            private val proceedFn: () -> LiveData<Operation<ReaderError, ReadCardResult>>,
        ) : Emv(cardReadMode) {
            /**
             * Calls proceedFn on every invocation. Unlike the ReaderResult steps, there is no
             * single-use guard here.
             */
            fun proceed() = proceedFn()
        }
    }
}
