/*
 * Models every way a card transaction can fail as one sealed hierarchy, so a when over it is
 * checked for exhaustiveness. Most cases are singleton data objects. CardInsertion and
 * TransactionResult group related cases so a caller can match a whole group at once. Only the
 * Declined cases and InvalidParameter carry text.
 */
package com.ixvaza.payments.transaction.model.transaction.card

/**
 * Why a card transaction stopped or must be recovered. The SDK maps each case one to one onto
 * SDKTransactionError.
 */
sealed class CardTransactionError {

    data object InvalidDevice : CardTransactionError()

    data object ConnectionFailed : CardTransactionError()

    data object ReadModesNotSupported : CardTransactionError()

    data object TransactionRejected : CardTransactionError()

    data object ReadError : CardTransactionError()

    data object TransactionTimeout : CardTransactionError()

    data object CurrencyExponentNotSupported : CardTransactionError()

    /**
     * Both cases ask the user to act on the card, and matching CardInsertion catches either one.
     */
    sealed class CardInsertion : CardTransactionError() {
        data object MustRemoveCard : CardInsertion()

        data object CardMustBeInserted : CardInsertion()
    }

    sealed class TransactionResult : CardTransactionError() {
        /**
         * message defaults to null and is shared by both subclasses. Because the class is sealed,
         * Other and Online are its only cases.
         */
        sealed class Declined(val message: String? = null) : TransactionResult() {

            /**
             * Other and Online are plain classes whose equality is identity, so compare reason or
             * code rather than whole values.
             */
            class Other(val reason: Reason, message: String?) : Declined(message) {
                enum class Reason {
                    OfflineDeclined,
                    InvalidData,
                    ServerError,
                    Unauthorized,
                    DoFallback,
                    NfcTryAgain,
                    UnableToGoOnline,
                    EmvCardBlocked,
                }

                /**
                 * For example, reason ServerError with message "timeout" gives "Declined.Other ->
                 * ServerError - timeout". A null message prints as "null".
                 */
                override fun toString(): String = "Declined.Other -> $reason - $message"
            }

            /**
             * code and processorCode are both optional, like the same fields of
             * ProcessError.OnlineDenied.
             */
            class Online(val code: String?, val processorCode: String?, message: String?) : Declined(message) {
                override fun toString(): String =
                    "Declined.Online -> code: $code, processorCode: $processorCode - $message"
            }
        }

        data object Terminated : TransactionResult()
    }

    data object Aborted : CardTransactionError()

    /**
     * Unlike the Declined cases, its message is required and never null.
     */
    class InvalidParameter(val message: String) : CardTransactionError() {
        override fun toString(): String = "InvalidParameter: $message"
    }

    data object ConfigurationError : CardTransactionError()

    data object InternalError : CardTransactionError()
}
