/*
 * Puts the IAlbeLorService interface in front of an AlbeLorServiceWrapper. Each request first
 * writes a nested log record through logContext, then forwards to the wrapper, mapping domain
 * values (transaction type, card trade mode, money) to MPOSService values and amount strings. The
 * listener field is the shared state: init sets it and fails if it is already set, and finish
 * clears it so init can run again. The wrapper reports back through albeLorCallback, which is
 * registered together with the handler. The nested classes are reusable (LogElement) -> Unit
 * blocks; withLowerChild holds a call's arguments and withChild holds the calls it makes.
 */
package com.ixvaza.reader.albelor.wrapper

import android.os.Handler
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialCurrency
import com.ixvaza.cps.model.utils.MoneyConverter
import com.ixvaza.reader.dspread.model.DspreadCardTradeMode
import com.ixvaza.reader.dspread.model.DspreadNfcResult
import com.ixvaza.reader.dspread.model.DspreadTransactionType
import com.ixvaza.reader.hardware.model.AlreadyConnectedException
import com.ixvaza.reader.hardware.model.TradeModeNotSupportedException
import com.ixvaza.reader.albelor.hardware.IAlbeLorService
import com.albelor.xpos.MPOSService
import com.ixvaza.cps.logger.context.LogElement

/**
 * The handler is also handed to the wrapper in init and used to post the Bluetooth connect, so it
 * sets the thread those operations run on.
 */
class AlbeLorServiceAdapter(
    internal val mposService: AlbeLorServiceWrapper,
    logContextFactory: LogContextFactory,
    private val moneyConverter: MoneyConverter,
    internal val handler: Handler

) : IAlbeLorService {
    /**
     * A non-null value means init has run and finish has not yet run since. init checks this value
     * to refuse a second initialisation.
     */
    internal var listener: IAlbeLorService.Listener? = null

    /**
     * Declared before albeLorCallback on purpose. Kotlin runs property initialisers in declaration
     * order, so this value already exists when it is passed to the callback's constructor below.
     */
    internal val logContext = logContextFactory.getLogContext(
        "ALBELOR - ADAPTER",
        LogLevel.Info,
        "--------------------------------------------------"
    )
    /**
     * Gets a reference to this adapter while the adapter is still being built. The instance is
     * created once and reused on every init, so the wrapper always gets the same callback object.
     */
    internal val albeLorCallback = AlbeLorServiceCallback(this, logContext)

    /**
     * Takes the converter's string and removes leading zeros. The negative lookahead stops the
     * match from taking the last character before the end. For example, "00150" becomes "150", and
     * "000" becomes "0" rather than an empty string.
     */
    private fun formatAmount(money: BigDecimalMoney): String =
        moneyConverter.convertToString(money)
            .replaceFirst("^0+(?!$)".toRegex(), "") // strips leading zeros, keeping at least one digit

    /**
     * Logging happens at once on the caller's thread. The Bluetooth work is posted to the handler,
     * so this method returns before any connection attempt starts.
     */
    override fun connectBluetoothDevice(blueToothAddress: String) {
        logContext.start("Requested: connectBluetoothDevice") {
            withLowerChild {
                log("Address: $blueToothAddress")
            }
            withChild {
                log("Calling MPOSService.clearBluetoothBuffer")
                log("Calling MPOSService.connectBluetoothDevice")
                withLowerChild {
                    log("Address:", blueToothAddress)
                }
            }
        }

        // Clearing the buffer and connecting run in the same posted block, so the buffer is always
        // cleared just before this connect. The other arguments are the first literal false, a
        // waiting time of 10 and key index 0.
        handler.post {
            mposService.clearBluetoothBuffer()

            mposService.connectBluetoothDevice(
                false,
                DEFAULT_WAITING_TIME,
                ZERO_KEY_INDEX,
                blueToothAddress
            )
        }
    }

    /**
     * Unlike connectBluetoothDevice, this calls the wrapper directly on the caller's thread
     * without going through the handler.
     */
    override fun disconnect() {
        logContext.start("Requested: disconnect") {
            withChild {
                log("Calling MPOSService.disconnectBT")
            }
        }

        mposService.disconnectBT()
    }

    /**
     * Undoes init: after this, init can be called again without AlreadyConnectedException.
     */
    override fun finish() {
        logContext.start("Requested: finish") {
            withChild {
                log("Clearing listener")
                log("Calling MPOSService.initListener")
                withLowerChild {
                    log("Listener:", "null")
                }
                log("Calling MPOSService.setConext")
                withLowerChild {
                    log("Context:", "null")
                }
            }
        }

        // The field is cleared before the wrapper is detached, so the adapter counts as
        // uninitialised even if a wrapper call below throws.
        listener = null
        with(mposService) {
            initListener(null)
            cleanContext()
        }
    }

    /**
     * Reads the ICC tags synchronously instead of through the callback. It picks two entries from
     * the returned result, "ksn" and "tlvDataList", by key.
     */
    override fun getNfcRefundTerminationResult(): DspreadNfcResult {
        // The first argument and the tag string are passed to the wrapper exactly as written.
        val result = mposService.getICCTag(
            0x01,
            "4F505A575F205F245F255F2A5F305F348284898A8E95999A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F169F1A9F1E9F219F269F279F339F349F359F369F379F399F409F41"
        )
        val ksn = result["ksn"]
        val tlvDataList = result["tlvDataList"]
        // Only the sixth (tlvDataList) and seventh (ksn) of the thirteen constructor arguments get
        // values; every other one is null.
        return DspreadNfcResult(
            null, null, null, null, null,
            tlvDataList,
            ksn,
            null, null, null, null, null, null
        )
    }

    override fun getPosId() {
        throw UnsupportedOperationException()
    }

    /**
     * The result is not returned here. The wrapper is only asked for the info, and any answer must
     * arrive through the registered callback.
     */
    override fun getPosInfo() {
        logContext.start("Requested: getPosInfo") {
            withChild {
                log("Calling MPOSService.getMposInfo")
            }
        }

        mposService.getMposInfo()
    }

    /**
     * The request is logged before the check, so a rejected second init still leaves a "Requested:
     * Init" entry and then the failure line.
     */
    override fun init(listener: IAlbeLorService.Listener) {
        logContext.start("Requested: Init", ListenerLogBlock(listener))
        if (this.listener != null) {
            logContext.withChild(AlreadyConnectedLog)
            throw AlreadyConnectedException()
        }

        // The listener is stored before the wrapper is set up, so callbacks that fire during
        // initListener can already find it.
        this.listener = listener

        logContext.withChild {
            log("Calling MPOSService.setContext")
            log("Calling MPOSService.initListener")
            withLowerChild(HandlerCallbackLogDetail(this@AlbeLorServiceAdapter))
        }

        // The context is set before the listener and handler are registered with the wrapper.
        mposService.setContext()
        mposService.initListener(handler, albeLorCallback)
    }

    override fun isCardExist(timeout: Int): Boolean {
        logContext.start("Requested: isCardExist", IsCardExistLog())
        return mposService.isCardExist()
    }

    /**
     * Calls resetPosStatus up to RESET_ATTEMPTS (9) times and stops at the first true. If all nine
     * return false, the method just returns without telling the caller.
     */
    override fun reset() {
        repeat(RESET_ATTEMPTS) {
            val success = mposService.resetPosStatus()
            if (success) {
                return
            }
        }
    }

    override fun selectEmvApp(index: Int) {
        logContext.start("Requested: selectEmvApp", SelectEmvAppLog(index))

        mposService.selectEmvApp(index)
    }

    override fun sendOnlineResult(tlv: String) {
        logContext.start("Requested: sendOnlineResult", SendOnlineResultLog(tlv))

        mposService.sendOnlineProcessResult(tlv)
    }

    /**
     * Maps every transaction type to its MPOSService counterpart. Adding a new type means adding a
     * branch here.
     */
    override fun setAmount(money: BigDecimalMoney, transactionType: DspreadTransactionType) {

        val albeLorTransactionType = when (transactionType) {
            DspreadTransactionType.Goods -> MPOSService.TransactionType.GOODS
            DspreadTransactionType.Services -> MPOSService.TransactionType.SERVICES
            DspreadTransactionType.Cash -> MPOSService.TransactionType.CASH
            DspreadTransactionType.Cashback -> MPOSService.TransactionType.CASHBACK
            DspreadTransactionType.Inquiry -> MPOSService.TransactionType.INQUIRY
            DspreadTransactionType.Transfer -> MPOSService.TransactionType.TRANSFER
            DspreadTransactionType.Admin -> MPOSService.TransactionType.ADMIN
            DspreadTransactionType.CashDeposit -> MPOSService.TransactionType.CASHDEPOSIT
            DspreadTransactionType.Payment -> MPOSService.TransactionType.PAYMENT
            DspreadTransactionType.PublicBankOfChinaLOG -> MPOSService.TransactionType.PBOCLOG
            DspreadTransactionType.Sale -> MPOSService.TransactionType.SALE
            DspreadTransactionType.Preuth -> MPOSService.TransactionType.PREAUTH
            DspreadTransactionType.Refund -> MPOSService.TransactionType.REFUND
            DspreadTransactionType.UpdatePin -> MPOSService.TransactionType.UPDATE_PIN
            DspreadTransactionType.ECQ_DesignatedLoad -> MPOSService.TransactionType.ECQ_DESIGNATED_LOAD
            DspreadTransactionType.ECQ_UndesignatedLoad -> MPOSService.TransactionType.ECQ_UNDESIGNATED_LOAD
            DspreadTransactionType.ECQ_CashLoad -> MPOSService.TransactionType.ECQ_CASH_LOAD
            DspreadTransactionType.ECQ_CashLoadVoid -> MPOSService.TransactionType.ECQ_CASH_LOAD_VOID
            DspreadTransactionType.ECQ_InquireLog -> MPOSService.TransactionType.ECQ_INQUIRE_LOG
        }

        // True only for a currency whose exponent is TWO. Any other exponent, including zero,
        // sends false to setAmountPoint.
        val hasTwoDecimals = money.currency.exponent == MaterialCurrency.Exponent.TWO
        val amount = formatAmount(money)

        logContext.start(
            "Requested: setAmount", SetAmountLog(
                money,
                transactionType,
                hasTwoDecimals,
                amount
            )
        )


        // The amount point is set before setAmount, so the wrapper knows how to read the amount
        // string. Cashback is always DEFAULT_CASHBACK_AMOUNT, "0".
        mposService.setAmountPoint(hasTwoDecimals)
        mposService.setAmount(
            amount,
            DEFAULT_CASHBACK_AMOUNT,
            money.currency.code,
            albeLorTransactionType
        )
    }

    override fun setEmvFinalConfirm(confirmed: Boolean) {
        logContext.start("Requested: setEmvFinalConfirm", ConnectionLog(confirmed))

        mposService.finalConfirm(confirmed)
    }

    override fun setEmvServerConnected(connected: Boolean) {
        logContext.start("Requested: setEmvServerConnected", ServerConnectionLog(connected))

        mposService.isServerConnected(connected)
    }

    override fun startEmv() {
        logContext.start("Requested: startEmv", DoEmvAppRootScope.startScope)

        mposService.doEmvApp(MPOSService.EmvOption.START)
    }

    /**
     * Calls the wrapper once per tag, in list order. An empty list still logs the request but
     * makes no wrapper call.
     */
    override fun updateEmvAPP(operationType: MPOSService.EMVDataOperation, appTag: List<String>) {
        logContext.start("Requested: updateEmvAPP", EmvDataOperationScope(operationType, appTag))

        appTag.forEach { tag -> mposService.updateEmvAPP(operationType, tag) }
    }

    override fun updateEmvConfigurationWithFiles(terminalConfigurationJson: String) {
        logContext.start(
            "Requested: updateEmvConfigurationWithFiles",
            TerminalConfigScope(terminalConfigurationJson)
        )

        mposService.updateTerminalEmvConfig(terminalConfigurationJson)
    }

    override fun updateFirmwareWithFile(data: ByteArray, address: String) {
        logContext.start("Requested: updateFirmwareWithFile", FirmwareUpdateLog(data, address))

        mposService.updatePosFirmware(data, address)
    }

    /**
     * Only the five listed modes are accepted. Any other mode throws
     * TradeModeNotSupportedException before anything is logged or sent to the wrapper.
     */
    override fun waitForCard(cardTradeMode: DspreadCardTradeMode, timeout: Int) {
        val tradeMode = when (cardTradeMode) {
            DspreadCardTradeMode.SwipeTapInsert -> MPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD
            DspreadCardTradeMode.SwipeInsert -> MPOSService.CardTradeMode.SWIPE_INSERT_CARD
            DspreadCardTradeMode.Swipe -> MPOSService.CardTradeMode.ONLY_SWIPE_CARD
            DspreadCardTradeMode.Insert -> MPOSService.CardTradeMode.ONLY_INSERT_CARD
            DspreadCardTradeMode.Tap -> MPOSService.CardTradeMode.ONLY_TAP_CARD

            else -> throw TradeModeNotSupportedException("Trade Mode $cardTradeMode not supported")
        }

        logContext.start(
            "Requested: waitForCard", TradeModeAndPollLog(
                cardTradeMode,
                timeout,
                tradeMode
            )
        )

        // The trade mode is set before polling starts, so the poll uses the mode chosen here. The
        // timeout is passed to doPollCard unchanged.
        mposService.setCardTradeMode(tradeMode)
        mposService.doPollCard(timeout)
    }

    companion object {
        private const val RESET_ATTEMPTS = 9
        private const val DEFAULT_CASHBACK_AMOUNT = "0"
        private const val DEFAULT_WAITING_TIME = 10
        private const val ZERO_KEY_INDEX = 0
    }

    /**
     * Builds a child entry that records the isCardExist call. It logs no arguments.
     */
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
     * Writes the index twice: once in a lower child as the request's input, and once under the
     * child that records the selectEmvApp call.
     */
    class SelectEmvAppLog(private val index: Int) : (LogElement) -> Unit {

        override fun invoke(logElement: LogElement) {
            logSelectEmvApp(logElement)
        }

        private fun logSelectEmvApp(logElement: LogElement) {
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
     * Mirrors SelectEmvAppLog, but both copies of the TLV go through logSensitive rather than log.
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
     * Records the request details (amount, currency code, type, hasAmountPoint) in a lower child.
     * It adds a separate child for each of the two wrapper calls.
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

        private fun logSetAmount(logElement: LogElement) {
            // Here the raw money.amount is written with plain log, while the formatted amount
            // string is only written through logSensitive further down.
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

            private class SetAmountCallDetailsLog(
                private val amount: String,
                private val money: BigDecimalMoney,
                private val type: DspreadTransactionType
            ) : (LogElement) -> Unit {
                override fun invoke(logElement: LogElement) {
                    logSetAmountCallDetails(logElement)
                }

                /**
                 * Records the values sent to setAmount. The cashback entry writes the literal 0 to
                 * match DEFAULT_CASHBACK_AMOUNT.
                 */
                private fun logSetAmountCallDetails(logElement: LogElement) {
                    logElement.logSensitive("Amount:", amount)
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
     * Logs a finalConfirm call as a child line, with the confirmed flag in a lower child
     * underneath.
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
     * Writes only the confirmed flag, with no call line.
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
     * A singleton because it holds no state. init uses it as a child entry just before throwing
     * AlreadyConnectedException.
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
     * Writes the listener's string form in a lower child under the init request.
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
            // Both values are read from the adapter when the block runs, not when it is built.
            logElement.log("Handler:", adapter.handler)
            logElement.log("Callback:", adapter.albeLorCallback)
        }
    }
}
