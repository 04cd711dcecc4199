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

class AlbeLorServiceAdapter(
    internal val mposService: AlbeLorServiceWrapper,
    logContextFactory: LogContextFactory,
    private val moneyConverter: MoneyConverter,
    internal val handler: Handler

) : IAlbeLorService {
    internal var listener: IAlbeLorService.Listener? = null

    internal val logContext = logContextFactory.getLogContext(
        "ALBELOR - ADAPTER",
        LogLevel.Info,
        "--------------------------------------------------"
    )
    /**
     * Declared after logContext because property initializers run in order; moved above it, the
     * callback would receive null.
     */
    internal val albeLorCallback = AlbeLorCallbackListener(this, logContext)

    /**
     * Strips leading zeros from the converter's output but keeps one digit, so "000150" becomes
     * "150" and "000" becomes "0".
     */
    private fun formatAmount(money: BigDecimalMoney): String =
        moneyConverter.convertToString(money)
            .replaceFirst("^0+(?!$)".toRegex(), "") // strips leading zeros, keeping at least one digit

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

        // Runs on the handler's thread, so this method returns before the connection is attempted.
        // The buffer is cleared before each connect.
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

    override fun disconnect() {
        logContext.start("Requested: disconnect") {
            withChild {
                log("Calling MPOSService.disconnectBT")
            }
        }

        // Unlike connect, this call is made directly on the caller's thread, not posted to the
        // handler.
        mposService.disconnectBT()
    }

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

        // The listener is cleared before the service's listener and context, so init can be called
        // again afterwards.
        listener = null
        with(mposService) {
            initListener(null)
            cleanContext()
        }
    }

    override fun getNfcRefundTerminationResult(): DspreadNfcResult {
        val result = mposService.getICCTag(
            0x01,
            "4F505A575F205F245F255F2A5F305F348284898A8E95999A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F169F1A9F1E9F219F269F279F339F349F359F369F379F399F409F41"
        )
        val ksn = result["ksn"]
        val tlvDataList = result["tlvDataList"]
        // Only the TLV data and the KSN are filled in; every other field of the result is null.
        return DspreadNfcResult(
            null, null, null, null, null,
            tlvDataList,
            ksn,
            null, null, null, null, null, null
        )
    }

    override fun getPosId() {
        // Not available through this adapter; any call throws.
        throw UnsupportedOperationException()
    }

    override fun getPosInfo() {
        logContext.start("Requested: getPosInfo") {
            withChild {
                log("Calling MPOSService.getMposInfo")
            }
        }

        mposService.getMposInfo()
    }

    override fun init(listener: IAlbeLorService.Listener) {
        logContext.start("Requested: Init", ListenerLogBlock(listener))
        // A second init while a listener is still set throws, so finish must clear the listener
        // before init can succeed again.
        if (this.listener != null) {
            logContext.withChild(AlreadyConnectedLog)
            throw AlreadyConnectedException()
        }

        // The listener is assigned before the service is given the context and callback.
        this.listener = listener

        logContext.withChild {
            log("Calling MPOSService.setContext")
            log("Calling MPOSService.initListener")
            withLowerChild(HandlerCallbackLogDetail(this@AlbeLorServiceAdapter))
        }

        mposService.setContext()
        mposService.initListener(handler, albeLorCallback)
    }

    override fun isCardExist(timeout: Int): Boolean {
        logContext.start("Requested: isCardExist", IsCardExistLog)
        return mposService.isCardExist()
    }

    override fun reset() {
        // Stops at the first successful reset. If all nine attempts fail, it returns without
        // raising an error.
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

        // Only a currency exponent of TWO sets the decimal point; any other exponent passes false.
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


        // The decimal point is set before the amount is sent. Cashback is always "0".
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

    override fun updateEmvAPP(operationType: MPOSService.EMVDataOperation, appTag: List<String>) {
        logContext.start("Requested: updateEmvAPP", EmvDataOperationScope(operationType, appTag))

        // One service call per tag, in list order; an empty list makes no call.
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

    override fun waitForCard(cardTradeMode: DspreadCardTradeMode, timeout: Int) {
        // Modes not listed here throw before anything is logged or sent to the reader.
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

        // The trade mode is set before polling starts.
        mposService.setCardTradeMode(tradeMode)
        mposService.doPollCard(timeout)
    }

    companion object {
        private const val RESET_ATTEMPTS = 9
        private const val DEFAULT_CASHBACK_AMOUNT = "0"
        private const val DEFAULT_WAITING_TIME = 10
        private const val ZERO_KEY_INDEX = 1
    }
}
