/*
 * Models SDK transaction failures as a closed hierarchy, so a `when` over SDKTransactionError can
 * be checked for exhaustiveness by the compiler. Most cases are singleton objects whose toString
 * returns their own simple name. Card-insertion problems and transaction outcomes are grouped
 * under nested sealed classes. Declines carry an optional message plus either a Reason or
 * processor codes.
 */
package com.galvevik.payments.transaction.model

sealed class SDKTransactionError {

    object InvalidDevice : SDKTransactionError() {
        override fun toString(): String {
            return "InvalidDevice"
        }
    }

    object ConnectionFailed : SDKTransactionError() {
        override fun toString(): String {
            return "ConnectionFailed"
        }
    }

    object ReadModesNotSupported : SDKTransactionError() {
        override fun toString(): String {
            return "ReadModesNotSupported"
        }
    }

    object TransactionRejected : SDKTransactionError() {
        override fun toString(): String {
            return "TransactionRejected"
        }
    }

    object ReadError : SDKTransactionError() {
        override fun toString(): String {
            return "ReadError"
        }
    }

    object TransactionTimeout : SDKTransactionError() {
        override fun toString(): String {
            return "TransactionTimeout"
        }
    }

    object CurrencyExponentNotSupported : SDKTransactionError() {
        override fun toString(): String {
            return "CurrencyExponentNotSupported"
        }
    }

    /**
     * Groups the two card-presence cases so a caller can match either the whole group or a single
     * case.
     */
    sealed class CardInsertion : SDKTransactionError() {
        object MustRemoveCard : CardInsertion() {
            override fun toString(): String {
                return "MustRemoveCard"
            }
        }

        object CardMustBeInserted : CardInsertion() {
            override fun toString(): String {
                return "CardMustBeInserted"
            }
        }
    }

    sealed class TransactionResult : SDKTransactionError() {
        /**
         * Holds the optional message that both decline subclasses share. It defaults to null, but
         * both subclasses pass it explicitly.
         */
        sealed class Declined(val message: String? = null) : TransactionResult() {

            /**
             * The companion's internal factories cover five of the eight reasons. NfcTryAgain,
             * UnableToGoOnline and EmvCardBlocked have no factory here, so they are built through
             * the constructor.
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

                companion object {
                    internal fun offlineDeclined(message: String? = null): Other = Other(Reason.OfflineDeclined, message)

                    internal fun invalidData(message: String? = null): Other = Other(Reason.InvalidData, message)

                    internal fun serverError(message: String? = null): Other = Other(Reason.ServerError, message)

                    internal fun unauthorized(message: String? = null): Other = Other(Reason.Unauthorized, message)

                    internal fun doFallback(message: String? = null): Other = Other(Reason.DoFallback, message)
                }

                /**
                 * Compares by value: two Other instances are equal when both reason and message
                 * match, so serverError("x") == serverError("x") is true.
                 */
                override fun equals(other: Any?): Boolean =
                    other is Other &&
                        reason == other.reason &&
                        message == other.message

                /**
                 * Combines the same two fields that equals compares, so equal values hash alike. A
                 * null message contributes 0, so Other(ServerError, null) hashes to 31 *
                 * ServerError.hashCode().
                 */
                override fun hashCode(): Int = 31 * reason.hashCode() + (message?.hashCode() ?: 0)

                override fun toString(): String {
                    return "Declined.Other -> $reason - $message"
                }
            }

            /**
             * The constructor is internal, so only this module can create Online declines. The
             * code and processorCode values may each be null.
             */
            class Online internal constructor(val code: String?, val processorCode: String?, message: String?) : Declined(message) {
                override fun toString(): String {
                    return "Declined.Online -> code: $code, processorCode: $processorCode - $message"
                }
            }
        }

        object Terminated : TransactionResult() {
            override fun toString(): String {
                return "Terminated"
            }
        }
    }

    object Aborted : SDKTransactionError() {
        override fun toString(): String {
            return "Aborted"
        }
    }

    /**
     * A class rather than an object because it carries a required, non-null message. For example,
     * a message of "amount" prints as "InvalidParameter: amount ".
     */
    class InvalidParameter(val message: String) : SDKTransactionError() {
        override fun toString(): String {
            return "InvalidParameter: $message "
        }
    }

    object ConfigurationError : SDKTransactionError() {
        override fun toString(): String {
            return "ConfigurationError"
        }
    }

    object InternalError : SDKTransactionError() {
        override fun toString(): String {
            return "InternalError"
        }
    }
}
