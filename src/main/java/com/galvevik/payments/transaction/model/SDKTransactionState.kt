/*
 * Models each step of a card transaction as a sealed set of states, all nested here so a caller
 * can match them exhaustively. States that wait on the caller hold a callback given at
 * construction. Their public method first logs the input to that state's own log context and then
 * passes it to the callback, which is how the answer travels back to whoever built the state.
 * Approved states only carry data, and NonRecoverableError has neither a callback nor a log
 * context. No state records whether it was already answered, so each repeated call runs its
 * callback again.
 */
package com.galvevik.payments.transaction.model

import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.galvevik.payments.transaction.model.reader.SDKDevice
import com.galvevik.payments.transaction.model.reader.SDKReadConfig
import com.galvevik.payments.transaction.model.reader.card.SDKEmvApp
import com.galvevik.payments.transaction.model.reader.card.SDKTransactionCard

sealed class SDKTransactionState {

    class DeviceRequired(
        private val provideDeviceFn: (SDKDevice) -> Unit,
        logContextFactory: LogContextFactory
    ) : SDKTransactionState() {
        /**
         * The log context is built eagerly when the state is constructed, at Info level and named
         * after the state; every state with a callback repeats this pattern.
         */
        private val logContext: LogContext = logContextFactory.getLogContext("SDKTransactionState: DeviceRequired", LogLevel.Info, "--------------------------------------------------")

        fun provideDevice(device: SDKDevice) {
            // Logging comes before the callback, so the device is recorded even if provideDeviceFn
            // throws.
            logContext log "ProvideDevice" withChild {
                log("Device", device)
            }
            provideDeviceFn(device)
        }
    }

    class ReadConfigRequired(
        private val provideReadConfigFn: (SDKReadConfig) -> Unit,
        logContextFactory: LogContextFactory
    ) : SDKTransactionState() {
        private val logContext: LogContext = logContextFactory.getLogContext("SDKTransactionState: ReadConfigRequired", LogLevel.Info, "--------------------------------------------------")

        fun provideReadConfig(config: SDKReadConfig) {
            logContext log "ProvideConfig" withChild {
                log("Config", config)
            }
            provideReadConfigFn(config)
        }
    }

    /**
     * availableEmvApps is offered for the caller to choose from; selectEmvApp forwards whatever
     * app it gets without checking that it is in this list.
     */
    class SelectEmvApp(
        val availableEmvApps: List<SDKEmvApp>,
        logContextFactory: LogContextFactory,
        private val selectEmvAppFn: (SDKEmvApp) -> Unit
    ) : SDKTransactionState() {
        private val logContext: LogContext = logContextFactory.getLogContext("SDKTransactionState: SelectEmvApp", LogLevel.Info, "--------------------------------------------------")

        fun selectEmvApp(emvApp: SDKEmvApp) {
            logContext log "SelectEmvApp" withChild {
                log("EmvApp", emvApp)
            }
            selectEmvAppFn(emvApp)
        }
    }

    /**
     * cardData sits on the parent so the caller can inspect the card before deciding. Each
     * variant's confirm accepts only its own SDKConfirmation subtype, so the compiler stops a
     * Refund confirmation from reaching a Sale.
     */
    sealed class ConfirmTransaction(val cardData: SDKTransactionCard): SDKTransactionState() {
        class Sale(
            cardData: SDKTransactionCard,
            private val confirmFn: (SDKConfirmation.Sale) -> Unit,
            private val rejectFn: () -> Unit,
            logContextFactory: LogContextFactory
        ) : ConfirmTransaction(cardData) {
            private val logContext: LogContext = logContextFactory.getLogContext("SDKTransactionState: Sale", LogLevel.Info, "--------------------------------------------------")

            fun confirm(confirmation: SDKConfirmation.Sale) {
                logContext log "Confirm" withChild {
                    log("Confirmation", confirmation)
                }
                confirmFn(confirmation)
            }

            fun reject() {
                // Reject has no payload, so only the action name is logged before rejectFn runs.
                logContext log "Reject"
                rejectFn()
            }
        }

        class Refund(
            cardData: SDKTransactionCard,
            private val confirmFn: (SDKConfirmation.Refund) -> Unit,
            private val rejectFn: () -> Unit,
            logContextFactory: LogContextFactory
        ) : ConfirmTransaction(cardData) {
            private val logContext: LogContext = logContextFactory.getLogContext("SDKTransactionState: Refund", LogLevel.Info, "--------------------------------------------------")

            fun confirm(confirmation: SDKConfirmation.Refund) {
                logContext log "Confirm" withChild {
                    log("Confirmation", confirmation)
                }
                confirmFn(confirmation)
            }

            fun reject() {
                logContext log "Reject"
                rejectFn()
            }
        }

        class Cancel(
            cardData: SDKTransactionCard,
            private val confirmFn: (SDKConfirmation.Cancel) -> Unit,
            private val rejectFn: () -> Unit,
            logContextFactory: LogContextFactory
        ) : ConfirmTransaction(cardData) {
            private val logContext: LogContext = logContextFactory.getLogContext("SDKTransactionState: Cancel", LogLevel.Info, "--------------------------------------------------")

            fun confirm(confirmation: SDKConfirmation.Cancel) {
                logContext log "Confirm" withChild {
                    log("Confirmation", confirmation)
                }
                confirmFn(confirmation)
            }

            fun reject() {
                logContext log "Reject"
                rejectFn()
            }
        }
    }

    /**
     * Each subclass narrows confirmation to its own subtype and adds the matching result data,
     * while all three also carry transactionData.
     */
    sealed class TransactionApproved(val cardData: SDKTransactionCard): SDKTransactionState() {
        abstract val confirmation: SDKConfirmation

        class Sale(
            cardData: SDKTransactionCard, override val confirmation: SDKConfirmation.Sale, val paymentData: SDKPaymentData, val transactionData: SDKTransactionData
        ) : TransactionApproved(cardData)

        class Refund(
            cardData: SDKTransactionCard, override val confirmation: SDKConfirmation.Refund, val refundData: SDKRefundData, val transactionData: SDKTransactionData
        ) : TransactionApproved(cardData)

        class Cancel(
            cardData: SDKTransactionCard, override val confirmation: SDKConfirmation.Cancel, val cancelData: SDKCancelData, val transactionData: SDKTransactionData
        ) : TransactionApproved(cardData)
    }

    class RecoverableError(
        val error: SDKTransactionError,
        logContextFactory: LogContextFactory,
        private val recoverFn: () -> Unit,
    ) : SDKTransactionState() {
        private val logContext: LogContext = logContextFactory.getLogContext("SDKTransactionState: RecoverableError", LogLevel.Info, "--------------------------------------------------")
        /**
         * Recovery takes no input; only the log entry and recoverFn run.
         */
        fun recover() {
            logContext log "Recover"
            recoverFn()
        }
    }

    /**
     * Terminal state with no callback or log context; message is optional and defaults to null.
     */
    class NonRecoverableError(val error: SDKTransactionError, val message: String? = null) : SDKTransactionState()

}
