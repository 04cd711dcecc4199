/*
 * Models each step of a card transaction as a sealed hierarchy of states that a caller receives
 * and answers. Interactive states wrap one-time callbacks and a shared abort predicate, and every
 * action first logs to its own log context, then runs through execute. In the confirmation states,
 * confirming discards the reject callback and rejecting discards the confirm callback, so only one
 * outcome can proceed. The approved states and NonRecoverableError carry result data only, offer
 * no actions, and use the root default predicate that never reports an abort.
 */
package com.ixvaza.payments.transaction.transaction.card

import com.ixvaza.cps.logger.context.LogContext
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.card.EmvApp
import com.ixvaza.cps.utils.function.FunctionWasConsumedException
import com.ixvaza.cps.utils.function.OneTimeFunction0
import com.ixvaza.cps.utils.function.OneTimeFunction1
import com.ixvaza.payments.transaction.model.ConfigurableDevice
import com.ixvaza.payments.transaction.model.TransactionData
import com.ixvaza.payments.transaction.model.exception.TransactionAbortedException
import com.ixvaza.payments.transaction.model.transaction.CancelResponseData
import com.ixvaza.payments.transaction.model.transaction.PaymentResponseData
import com.ixvaza.payments.transaction.model.transaction.RefundResponseData
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionConfirmation
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionError
import com.ixvaza.payments.transaction.model.transaction.card.ReadConfig
import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.model.configuration.ReaderConfiguration

/**
 * Polled by each state immediately before any callback runs, so an abort raised elsewhere stops
 * later steps even if the state object is still held.
 */
typealias IsTransactionAborted = () -> Boolean

/**
 * The default predicate returns false, so subclasses that pass nothing, such as the approved and
 * non-recoverable states, never see an abort.
 */
sealed class CardTransactionState private constructor(private val isTxAborted: IsTransactionAborted = { false }) {

    /**
     * Runs [fnToInvoke] unless the transaction was aborted; a one-time function
     * that was already consumed is reported as an illegal state.
     */
    protected fun execute(fnToInvoke: () -> Unit) {
        // The abort check comes before the callback, so a caller answering a state after an abort
        // gets TransactionAbortedException and the callback is not run.
        if (isTxAborted()) {
            throw TransactionAbortedException()
        }
        try {
            fnToInvoke()
        } catch (ex: FunctionWasConsumedException) {
            throw IllegalStateException("Function was consumed")
        }
    }

    // Waits for the reader device; the callback receives it wrapped with a configuration.
    class DeviceRequired(
        isTxAborted: IsTransactionAborted,
        private val provideDeviceFn: OneTimeFunction1<ConfigurableDevice, Unit>,
        logContextFactory: LogContextFactory,
    ) : CardTransactionState(isTxAborted) {

        /**
         * Each state instance builds its own log context, labelled with the state name and a
         * dashed separator line, so its actions are grouped under that label.
         */
        private val logContext: LogContext = logContextFactory.getLogContext(
            "CardTransactionState: DeviceRequired",
            LogLevel.Info,
            "--------------------------------------------------",
        )

        fun provideDevice(
            device: Device,
            configuration: ReaderConfiguration? = null,
        ) {
            // Logging happens before execute, so even an aborted or repeated call leaves a log
            // entry.
            logContext.log("ProvideDevice")
                .withChild {
                    log("Device", device)
                    log("Configuration", configuration)
                }

            execute {
                provideDeviceFn(
                    ConfigurableDevice(
                        device,
                        configuration ?: ReaderConfiguration.Builder().build(),
                    ),
                )
            }
        }
    }

    // Waits for the read configuration, which is forwarded unchanged to the callback.
    class ReadConfigRequired(
        isTxAborted: IsTransactionAborted,
        private val provideReadConfigFn: OneTimeFunction1<ReadConfig, Unit>,
        logContextFactory: LogContextFactory,
    ) : CardTransactionState(isTxAborted) {

        private val logContext: LogContext = logContextFactory.getLogContext(
            "CardTransactionState: ReadConfigRequired",
            LogLevel.Info,
            "--------------------------------------------------",
        )

        fun provideReadConfig(config: ReadConfig) {
            logContext.log("ProvideReadConfig")
                .withChild {
                    log("Config", config)
                }

            execute {
                provideReadConfigFn(config)
            }
        }
    }

    // Offers availableEmvApps for the caller to pick from; selectEmvApp passes the chosen app
    // straight to the callback without checking that it is in that list.
    class SelectEmvApp(
        isTxAborted: IsTransactionAborted,
        val availableEmvApps: List<EmvApp>,
        private val selectEmvAppFn: OneTimeFunction1<EmvApp, Unit>,
        logContextFactory: LogContextFactory,
    ) : CardTransactionState(isTxAborted) {

        private val logContext: LogContext = logContextFactory.getLogContext(
            "CardTransactionState: SelectEmvApp",
            LogLevel.Info,
            "--------------------------------------------------",
        )

        fun selectEmvApp(emvApp: EmvApp) {
            logContext.log("SelectEmvApp")
                .withChild {
                    log("EmvApp", emvApp)
                }

            execute {
                selectEmvAppFn(emvApp)
            }
        }
    }

    // Shared base for the three confirmation steps; cardData holds the card that was read, so the
    // caller can inspect it before deciding.
    sealed class ConfirmTransaction private constructor(
        isTxAborted: IsTransactionAborted,
        val cardData: TransactionCard,
    ) : CardTransactionState(isTxAborted) {
        class Sale(
            isTxAborted: IsTransactionAborted,
            cardData: TransactionCard,
            private val confirmFn: OneTimeFunction1<CardTransactionConfirmation.Sale, Unit>,
            private val rejectFn: OneTimeFunction0<Unit>,
            logContextFactory: LogContextFactory,
        ) : ConfirmTransaction(isTxAborted, cardData) {

            private val logContext: LogContext = logContextFactory.getLogContext(
                "CardTransactionState: Sale",
                LogLevel.Info,
                "--------------------------------------------------",
            )

            fun confirm(confirmation: CardTransactionConfirmation.Sale) {
                logContext.log("Confirm")
                    .withChild {
                        log("Confirmation", confirmation)
                    }

                execute {
                    // Confirm and reject exclude each other: the opposite callback is discarded
                    // before this one runs, so only the first decision made on this state goes
                    // ahead.
                    rejectFn.discardFunction()
                    confirmFn(confirmation)
                }
            }

            fun reject() {
                logContext.log("Reject")

                execute {
                    // Same pairing in reverse, with the confirm callback discarded before
                    // rejecting.
                    confirmFn.discardFunction()
                    rejectFn()
                }
            }
        }

        /**
         * Same confirm/reject pattern as Sale, typed to refund confirmations.
         */
        class Refund(
            isTxAborted: IsTransactionAborted,
            cardData: TransactionCard,
            private val confirmFn: OneTimeFunction1<CardTransactionConfirmation.Refund, Unit>,
            private val rejectFn: OneTimeFunction0<Unit>,
            logContextFactory: LogContextFactory,
        ) : ConfirmTransaction(isTxAborted, cardData) {

            private val logContext: LogContext = logContextFactory.getLogContext(
                "CardTransactionState: Refund",
                LogLevel.Info,
                "--------------------------------------------------",
            )

            fun confirm(confirmation: CardTransactionConfirmation.Refund) {
                logContext.log("Confirm")
                    .withChild {
                        log("Confirmation", confirmation)
                    }

                execute {
                    rejectFn.discardFunction()
                    confirmFn(confirmation)
                }
            }

            fun reject() {
                logContext.log("Reject")

                execute {
                    confirmFn.discardFunction()
                    rejectFn()
                }
            }
        }

        /**
         * Same confirm/reject pattern as Sale, typed to cancel confirmations.
         */
        class Cancel(
            isTxAborted: IsTransactionAborted,
            cardData: TransactionCard,
            private val confirmFn: OneTimeFunction1<CardTransactionConfirmation.Cancel, Unit>,
            private val rejectFn: OneTimeFunction0<Unit>,
            logContextFactory: LogContextFactory,
        ) : ConfirmTransaction(isTxAborted, cardData) {

            private val logContext: LogContext = logContextFactory.getLogContext(
                "CardTransactionState: Cancel",
                LogLevel.Info,
                "--------------------------------------------------",
            )

            fun confirm(confirmation: CardTransactionConfirmation.Cancel) {
                logContext.log("Confirm")
                    .withChild {
                        log("Confirmation", confirmation)
                    }

                execute {
                    rejectFn.discardFunction()
                    confirmFn(confirmation)
                }
            }

            fun reject() {
                // Unlike the other reject methods, the log call here sits inside execute, so it is
                // skipped when the transaction was already aborted.
                execute {
                    logContext.log("Reject")
                    confirmFn.discardFunction()
                    rejectFn()
                }
            }
        }
    }

    // Terminal success states; they hold no callbacks and use the default abort predicate.
    sealed class TransactionApproved private constructor(val cardData: TransactionCard) : CardTransactionState() {
        /**
         * Each subclass narrows this to its own confirmation type, so code holding the base type
         * still reads the confirmation the caller gave.
         */
        abstract val confirmation: CardTransactionConfirmation
        /**
         * Carries the payment response and transaction data for an approved sale.
         */
        class Sale(
            cardData: TransactionCard,
            override val confirmation: CardTransactionConfirmation.Sale,
            val paymentData: PaymentResponseData,
            val transactionData: TransactionData,
        ) : TransactionApproved(cardData)

        /**
         * Carries the refund response and transaction data for an approved refund.
         */
        class Refund(
            cardData: TransactionCard,
            override val confirmation: CardTransactionConfirmation.Refund,
            val refundData: RefundResponseData,
            val transactionData: TransactionData,
        ) : TransactionApproved(cardData)

        /**
         * Carries the cancel response and transaction data for an approved cancel.
         */
        class Cancel(
            cardData: TransactionCard,
            override val confirmation: CardTransactionConfirmation.Cancel,
            val cancelData: CancelResponseData,
            val transactionData: TransactionData,
        ) : TransactionApproved(cardData)
    }

    // Reports an error that can be retried; recover runs the recovery callback through execute, so
    // it is subject to the abort check and to the one-time guard.
    class RecoverableError(
        isTxAborted: IsTransactionAborted,
        val error: CardTransactionError,
        private val recoverFn: OneTimeFunction0<Unit>,
        logContextFactory: LogContextFactory,
    ) : CardTransactionState(isTxAborted) {

        private val logContext: LogContext = logContextFactory.getLogContext(
            "CardTransactionState: RecoverableError",
            LogLevel.Info,
            "--------------------------------------------------",
        )

        fun recover() {
            logContext.log("Recover")

            execute {
                recoverFn()
            }
        }
    }

    // Terminal failure with no actions; message is optional and defaults to null.
    class NonRecoverableError(
        val error: CardTransactionError,
        val message: String? = null,
    ) : CardTransactionState()
}
