package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.reader.dspread.model.DspreadTransactionType
import com.ixvaza.reader.albelor.hardware.IAlbeLorService

/**
 * Each nested type is a (LogElement) -> Unit block that builds one part of the log tree. Values
 * are captured at construction, so the log shows what was passed in then, not later state.
 */
internal class AlbeLorServiceAdapter {

    class IsCardExistLog : (LogElement) -> Unit {

        override fun invoke(logElement: LogElement) {
            logIsCardExist(logElement)
        }

        private fun logIsCardExist(logElement: LogElement) {
            logElement.withChild(IsCardExistCallLog())
        }

        private class IsCardExistCallLog() : (LogElement) -> Unit {
            override fun invoke(logElement: LogElement) {
                logIsCardExistCall(logElement)
            }

            private fun logIsCardExistCall(logElement: LogElement) {
                logElement.log("Calling MPOSService.isCardExist")
            }
        }
    }

    /**
     * Logs the index twice: once as a lower detail of the current element, then again under the
     * child entry for the selectEmvApp call.
     */
    class SelectEmvAppLog(private val index: Int) : (LogElement) -> Unit {

        override fun invoke(logElement: LogElement) {
            logSelectEmvApp(logElement)
        }

        private fun logSelectEmvApp(logElement: LogElement) {
            // The lower detail is added before the call child, so the index appears ahead of the
            // call entry.
            logElement.withLowerChild(SelectEmvAppIndexLog(index))
            logElement.withChild(SelectEmvAppCallLog(index))
        }

        private class SelectEmvAppIndexLog(private val index: Int) : (LogElement) -> Unit {
            override fun invoke(logElement: LogElement) {
                logSelectEmvAppIndex(logElement)
            }

            private fun logSelectEmvAppIndex(logElement: LogElement) {
                logElement.log("Index:", index)
            }
        }

        private class SelectEmvAppCallLog(private val index: Int) : (LogElement) -> Unit {
            override fun invoke(logElement: LogElement) {
                logSelectEmvAppCall(logElement)
            }

            private fun logSelectEmvAppCall(logElement: LogElement) {
                logElement.log("Calling MPOSService.selectEmvApp")
                logElement.withLowerChild(SelectEmvAppCallIndexLog(index))
            }

            private class SelectEmvAppCallIndexLog(val index: Int) : (LogElement) -> Unit {
                override fun invoke(logElement: LogElement) {
                    logSelectEmvAppCallIndex(logElement)
                }

                private fun logSelectEmvAppCallIndex(logElement: LogElement) {
                    logElement.log("Index:", index)
                }
            }
        }
    }

    /**
     * The TLV goes through logSensitive in both places it appears. Neither path uses plain log.
     */
    class SendOnlineResultLog(private val tlv: String) : (LogElement) -> Unit {

        override fun invoke(logElement: LogElement) {
            logSendOnlineResult(logElement)
        }

        private fun logSendOnlineResult(logElement: LogElement) {
            logElement.withLowerChild(SendOnlineResultTlvLog(tlv))
            logElement.withChild(SendOnlineResultCallLog(tlv))
        }

        private class SendOnlineResultTlvLog(private val tlv: String) : (LogElement) -> Unit {
            override fun invoke(logElement: LogElement) {
                logSendOnlineResultTlv(logElement)
            }

            private fun logSendOnlineResultTlv(logElement: LogElement) {
                logElement.logSensitive("Tlv:", tlv)
            }
        }

        private class SendOnlineResultCallLog(private val tlv: String) : (LogElement) -> Unit {
            override fun invoke(logElement: LogElement) {
                logSendOnlineResultCall(logElement)
            }

            private fun logSendOnlineResultCall(logElement: LogElement) {
                logElement.log("Calling MPOSService.sendOnlineProcessResult")
                logElement.withLowerChild(SendOnlineResultCallTlvLog(tlv))
            }

            private class SendOnlineResultCallTlvLog(val tlv: String) : (LogElement) -> Unit {
                override fun invoke(logElement: LogElement) {
                    logSendOnlineResultCallTlv(logElement)
                }

                private fun logSendOnlineResultCallTlv(logElement: LogElement) {
                    logElement.logSensitive("Tlv:", tlv)
                }
            }
        }
    }

    /**
     * Keeps both forms of the amount. The money value feeds the plain details line, while the
     * amount string goes only through logSensitive in the call details.
     */
    class SetAmountLog(
        private val money: BigDecimalMoney,
        private val type: DspreadTransactionType,
        private val hasAmountPoint: Boolean,
        private val amount: String
    ) : (LogElement) -> Unit {

        override fun invoke(logElement: LogElement) {
            logSetAmount(logElement)
        }

        /**
         * Children are added in this order, so the setAmount entry always comes before the
         * setAmountPoint entry.
         */
        private fun logSetAmount(logElement: LogElement) {
            logElement.withLowerChild(SetAmountDetailsLog(money, type, hasAmountPoint))
            logElement.withChild(SetAmountCallLog(amount, money, type))
            logElement.withChild(SetAmountPointCallLog(hasAmountPoint))
        }

        private class SetAmountDetailsLog(
            private val money: BigDecimalMoney,
            private val type: DspreadTransactionType,
            private val hasAmountPoint: Boolean
        ) : (LogElement) -> Unit {

            override fun invoke(logElement: LogElement) {
                logSetAmountDetails(logElement)
            }

            private fun logSetAmountDetails(logElement: LogElement) {
                // Logs money.amount through a string template with plain log, not through
                // logSensitive.
                logElement.log("Amount: ${money.amount}")
                logElement.log("CurrencyCode: ${money.currency.code}")
                logElement.log("TransactionType: $type")
                logElement.log("hasAmountPoint: $hasAmountPoint")
            }
        }

        private class SetAmountCallLog(
            private val amount: String,
            private val money: BigDecimalMoney,
            private val type: DspreadTransactionType
        ) : (LogElement) -> Unit {

            override fun invoke(logElement: LogElement) {
                logSetAmountCall(logElement)
            }

            private fun logSetAmountCall(logElement: LogElement) {
                logElement.log("Calling MPOSService.setAmount")
                logElement.withLowerChild(SetAmountCallDetailsLog(amount, money, type))
            }

            /**
             * Takes the amount as a String rather than reading it from money, so this logs the
             * exact text given to the block.
             */
            private class SetAmountCallDetailsLog(
                private val amount: String,
                private val money: BigDecimalMoney,
                private val type: DspreadTransactionType
            ) : (LogElement) -> Unit {
                override fun invoke(logElement: LogElement) {
                    logSetAmountCallDetails(logElement)
                }

                private fun logSetAmountCallDetails(logElement: LogElement) {
                    logElement.logSensitive("Amount:", amount)
                    // Cashback is always logged as 0. No cashback value reaches this block.
                    logElement.logSensitive("Cashback amount:", 0)
                    logElement.log("CurrencyCode:", money.currency.code)
                    logElement.log("TransactionType:", type)
                }
            }
        }

        private class SetAmountPointCallLog(private val hasAmountPoint: Boolean) : (LogElement) -> Unit {
            override fun invoke(logElement: LogElement) {
                logSetAmountPointCall(logElement)
            }

            private fun logSetAmountPointCall(logElement: LogElement) {
                logElement.log("Calling MPOSService.setAmountPoint")
                logElement.withLowerChild(SetAmountPointDetailLog(hasAmountPoint))
            }

            private class SetAmountPointDetailLog(private val hasAmountPoint: Boolean) : (LogElement) -> Unit {
                override fun invoke(logElement: LogElement) {
                    logSetAmountPointDetail(logElement)
                }

                private fun logSetAmountPointDetail(logElement: LogElement) {
                    logElement.log("hasAmountPoint:", hasAmountPoint)
                }
            }
        }
    }

    /**
     * Wraps the finalConfirm call entry and nests the confirmed flag under it as a lower child.
     */
    class FinalConfirmCallLog(private val confirmed: Boolean) : (LogElement) -> Unit {

        override fun invoke(logElement: LogElement) {
            logFinalConfirmCall(logElement)
        }

        private fun logFinalConfirmCall(logElement: LogElement) {
            logElement.log("Calling MPOSService.finalConfirm")
            logElement.withLowerChild(FinalConfirmCallDetailLog(confirmed))
        }

        private class FinalConfirmCallDetailLog(private val confirmed: Boolean) : (LogElement) -> Unit {

            override fun invoke(logElement: LogElement) {
                logFinalConfirmCallDetail(logElement)
            }

            private fun logFinalConfirmCallDetail(logElement: LogElement) {
                logElement.log("Confirmed: $confirmed")
            }
        }
    }

    /**
     * Logs only the confirmed flag, on the element it is given, with no call entry or child.
     */
    class FinalConfirmedDetailLog(private val confirmed: Boolean) : (LogElement) -> Unit {

        override fun invoke(logElement: LogElement) {
            logFinalConfirmedDetail(logElement)
        }

        private fun logFinalConfirmedDetail(logElement: LogElement) {
            logElement.log("Confirmed: $confirmed")
        }
    }

    /**
     * Holds no state, so a single object instance serves every use.
     */
    object AlreadyConnectedLog : (LogElement) -> Unit {

        override fun invoke(logElement: LogElement) {
            logAlreadyConnected(logElement)
        }

        private fun logAlreadyConnected(logElement: LogElement) {
            logElement.log("Failing with AlreadyConnectedException")
        }
    }

    /**
     * Adds only a lower child to the current element, with no call entry of its own.
     */
    class ListenerLogBlock(private val listener: IAlbeLorService.Listener) : (LogElement) -> Unit {
        override fun invoke(logElement: LogElement) {
            logListener(logElement)
        }

        private fun logListener(logElement: LogElement) {
            logElement.withLowerChild(ListenerLogDetail(listener))
        }

        private class ListenerLogDetail(private val listener: IAlbeLorService.Listener) : (LogElement) -> Unit {
            override fun invoke(logElement: LogElement) {
                logListenerValue(logElement)
            }

            private fun logListenerValue(logElement: LogElement) {
                // The listener is rendered through its toString.
                logElement.log("Listener: $listener")
            }
        }

    }

    /**
     * Reads handler and albeLorCallback from the adapter each time it is invoked, so it logs
     * their values at that moment. Either value is passed as is to log.
     */
    class HandlerCallbackLogDetail(private val adapter: AlbeLorServiceAdapter) : (LogElement) -> Unit {
        override fun invoke(logElement: LogElement) {
            logHandlerAndCallback(logElement)
        }

        private fun logHandlerAndCallback(logElement: LogElement) {
            logElement.log("Handler:", adapter.handler)
            logElement.log("Callback:", adapter.albeLorCallback)
        }
    }

}
