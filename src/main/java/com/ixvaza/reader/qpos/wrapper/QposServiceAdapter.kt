/*
 * Adapts IQposService onto QposServiceWrapper so the rest of the reader code never touches the
 * vendor SDK directly. Each request logs its inputs through one shared log context, converts the
 * caller's enums and money into QPOSService types where needed, and forwards the call to the
 * wrapper. Most results arrive later through qposCallback, which init registers with the wrapper
 * together with mHandler. init must come before the other requests, and finish undoes it so init
 * can succeed again.
 */
package com.ixvaza.reader.qpos.wrapper

import android.os.Handler
import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialCurrency
import com.ixvaza.cps.model.utils.MoneyConverter
import com.ixvaza.reader.dspread.model.DspreadCardTradeMode
import com.ixvaza.reader.dspread.model.DspreadFirmwareUpdateResult
import com.ixvaza.reader.dspread.model.DspreadNfcResult
import com.ixvaza.reader.dspread.model.DspreadTransactionType
import com.ixvaza.reader.hardware.model.AlreadyConnectedException
import com.ixvaza.reader.qpos.hardware.IQposService
import com.ixvaza.reader.qpos.hardware.QposPinTexts

/**
 * mHandler does two jobs: init hands it to the wrapper with the callback, and
 * connectBluetoothDevice runs its SDK calls on it.
 */
class QposServiceAdapter(
    internal val qposService: QposServiceWrapper,
    private val qposPinTexts: QposPinTexts,
    logContextFactory: LogContextFactory,
    private val moneyConverter: MoneyConverter,
    internal val mHandler: Handler,
) : IQposService {

    /**
     * Created once per adapter. Every request starts an entry here, and the same context is also
     * handed to the callback.
     */
    internal val logContext = logContextFactory.getLogContext(
        "QPOSLOG - ADAPTER",
        LogLevel.Info,
        "--------------------------------------------------"
    )
    /**
     * Built once at construction from this adapter and logContext, so every init registers this
     * same callback instance.
     */
    internal val qposCallback: QposCallback = QposServiceAdapterCallback(this, logContext)

    /**
     * Null until init and reset to null by finish. Because it is nullable, the firmware failure
     * report in updateFirmwareWithFile is skipped when no listener is set.
     */
    internal var listener : IQposService.Listener? = null

    override fun init(listener: IQposService.Listener) {
        logContext.start("Requested: Init", ListenerLog(listener))
        // The guard checks the wrapper's listener, not this.listener. A second init without finish
        // throws AlreadyConnectedException before any state changes.
        if (qposService.getListener() != null) {
            logContext.withChild(AlreadyConnectedLog)
            throw AlreadyConnectedException()
        }

        // Stored before the wrapper gets its context and callback.
        this.listener = listener
        logContext.withChild {
            log("Calling QPOSService.setContext")
            log("Calling QPOSService.initListener")
            withLowerChild(HandlerCallbackLog(this@QposServiceAdapter))
        }
        // The context is set before initListener registers the handler and callback.
        qposService.setContext()
        qposService.initListener(mHandler, qposCallback)
    }

    override fun finish() {
        logContext.start("Requested: finish") {
            withChild {
                log("Clearing listener")

                log("Calling QPOSService.initListener")
                withLowerChild { log("Listener:", "null") }

                log("Calling QPOSService.setConext")
                withLowerChild { log("Context:", "null") }
            }
        }
        // Teardown runs in the reverse order of init: listener, then the wrapper's listener, then
        // its context. Once the wrapper's listener is null, the guard in init passes again.
        listener = null
        qposService.initListener(null)
        qposService.cleanContext()
    }

    override fun connectBluetoothDevice(blueToothAddress: String) {
        logContext.start("Requested: connectBluetoothDevice") {
            withLowerChild { log("Address: $blueToothAddress") }

            withChild {
                log("Calling QPOSService.clearBluetoothBuffer")
                log("Calling QPOSService.connectBluetoothDevice")
                withLowerChild {
                    log("Address:", blueToothAddress)
                }
            }
        }

        // Both calls are posted, so they run in this order on the handler's thread after this
        // method has returned. The buffer is cleared before connecting.
        mHandler.post {
            qposService.clearBluetoothBuffer()
            qposService.connectBluetoothDevice(blueToothAddress)
        }
    }

    override fun disconnect() {
        logContext.start("Requested: disconnect") {
            withChild {
                log("Calling QPOSService.disconnectBT")
            }
        }
        // Unlike connecting, disconnect calls the wrapper directly on the caller's thread.
        qposService.disconnectBT()
    }

    override fun selectEmvApp(index: Int) {
        logContext.start("Requested: selectEmvApp", SelectEmvAppLog(index))
        qposService.selectEmvApp(index)
    }

    override fun getNfcRefundTerminationResult(): DspreadNfcResult {
        throw NotImplementedError("Not implemented by now in Qpos")
    }

    override fun updateEmvAPP(operationType: QPOSService.EMVDataOperation, appTag: List<String>) {
        logContext.start("Requested: updateEmvAPP", UpdateEmvAppLog(operationType, appTag))
        // ArrayList(appTag) builds a new ArrayList from the given list for the wrapper call.
        qposService.updateEmvAPP(operationType, ArrayList(appTag))
    }

    override fun updateEmvAPPByTlv(operationType: QPOSService.EMVDataOperation, appTlv: String) {
        logContext.start("Requested: updateEmvAPPByTlv", UpdateEmvAppByTlvLog(operationType, appTlv))
        qposService.updateEmvAPPByTlv(operationType, appTlv)
    }

    override fun updateEmvConfigurationWithBinFiles(emvAppCfg: String, emvCapkCfg: String) {
        logContext.start("Requested: updateEmvConfig", UpdateEmvConfigBinLog(emvAppCfg, emvCapkCfg))
        qposService.updateEmvBinConfig(emvAppCfg, emvCapkCfg)
    }

    override fun updateEmvConfigurationWithXmlFiles(xml: String) {
        logContext.start("Requested: updateEmvConfig", UpdateEmvConfigXmlLog(xml))
        qposService.updateEmvXmlConfig(xml)
    }

    override fun updateFirmwareWithFile(firmware: ByteArray, address: String) {
        logContext.start("Requested: updateFirmwareWithFiles", UpdateFirmwareLog(firmware))
        // A result of zero gives no callback from here. Any other value is reported to the
        // listener as UpdateLowPower, whatever the actual cause.
        val res = qposService.updateFirmware(firmware, address)
        if (res != 0) {
            listener?.onReturnUpdateFirmwareResult(DspreadFirmwareUpdateResult.UpdateLowPower)
        }
    }

    override fun getUpdateProgress(): Int {
        // The progress is read first so that the log entry records the same value this method
        // returns.
        val progress = qposService.getUpdateProgress()
        logContext.start("Requested: getUpdateProgress", UpdateProgressLog(progress))
        return progress
    }

    override fun waitForCard(cardTradeMode: DspreadCardTradeMode, timeout: Int) {
        // The when is an expression over an enum, so it must be exhaustive. A new
        // DspreadCardTradeMode value will not compile until it is mapped here.
        val mode = when (cardTradeMode) {
            DspreadCardTradeMode.SwipeTapInsert -> QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD
            DspreadCardTradeMode.SwipeInsert -> QPOSService.CardTradeMode.SWIPE_INSERT_CARD
            DspreadCardTradeMode.Swipe -> QPOSService.CardTradeMode.ONLY_SWIPE_CARD
            DspreadCardTradeMode.Insert -> QPOSService.CardTradeMode.ONLY_INSERT_CARD
            DspreadCardTradeMode.Tap -> QPOSService.CardTradeMode.ONLY_TAP_CARD
            DspreadCardTradeMode.TapInsert -> QPOSService.CardTradeMode.TAP_INSERT_CARD
        }

        logContext.start("Requested: setCardTradeMode", WaitForCardLog(cardTradeMode, timeout, mode))
        // The trade mode has to be set before doCheckCard starts the card check.
        qposService.setCardTradeMode(mode)
        qposService.doCheckCard(timeout)
    }

    override fun isCardExist(timeout: Int): Boolean {
        logContext.start("Requested: isCardExist", IsCardExistLog(timeout))
        return qposService.isCardExist(timeout)
    }

    override fun startEmv() {
        logContext.start("Requested: startEmv", EmvAppLogger)
        qposService.doEmvApp(QPOSService.EmvOption.START)
    }

    override fun setEmvServerConnected(connected: Boolean) {
        logContext.start("Requested: setEmvServerConnected", ServerConnectionLogger(connected))
        qposService.isServerConnected(connected)
    }

    override fun setEmvFinalConfirm(confirmed: Boolean) {
        logContext.start("Requested: setEmvFinalConfirm", SetEmvFinalConfirmLog(confirmed))
        qposService.finalConfirm(confirmed)
    }

    /**
     * Only the prompt text from qposPinTexts, the card number and the timeout vary between calls.
     */
    override fun getPin(cardNo: String, timeout: Int) {
        logContext.start("Requested: getPin", GetPinLog(cardNo, timeout))
        // The numbers 1, 0 and 6 and the empty string are passed unchanged on every call.
        qposService.getPin(
            1,
            0,
            6,
            qposPinTexts.enterPin,
            cardNo,
            "",
            timeout
        )
    }

    override fun setPinEncryptionFormat(formatId: String) {
        logContext.start("Requested: setFormatId", FormatIdLogger(formatId))
        qposService.setFormatId(formatId)
    }

    override fun setAmount(money: BigDecimalMoney, transactionType: DspreadTransactionType) {

        // Exhaustive like the mapping in waitForCard, so every DspreadTransactionType needs a
        // branch here.
        val qposTransactionType = when (transactionType) {
            DspreadTransactionType.Goods -> QPOSService.TransactionType.GOODS
            DspreadTransactionType.Services -> QPOSService.TransactionType.SERVICES
            DspreadTransactionType.Cash -> QPOSService.TransactionType.CASH
            DspreadTransactionType.Cashback -> QPOSService.TransactionType.CASHBACK
            DspreadTransactionType.Inquiry -> QPOSService.TransactionType.INQUIRY
            DspreadTransactionType.Transfer -> QPOSService.TransactionType.TRANSFER
            DspreadTransactionType.Admin -> QPOSService.TransactionType.ADMIN
            DspreadTransactionType.CashDeposit -> QPOSService.TransactionType.CASHDEPOSIT
            DspreadTransactionType.Payment -> QPOSService.TransactionType.PAYMENT
            DspreadTransactionType.PublicBankOfChinaLOG -> QPOSService.TransactionType.PBOCLOG
            DspreadTransactionType.Sale -> QPOSService.TransactionType.SALE
            DspreadTransactionType.Preuth -> QPOSService.TransactionType.PREAUTH
            DspreadTransactionType.ECQ_DesignatedLoad -> QPOSService.TransactionType.ECQ_DESIGNATED_LOAD
            DspreadTransactionType.ECQ_UndesignatedLoad -> QPOSService.TransactionType.ECQ_UNDESIGNATED_LOAD
            DspreadTransactionType.ECQ_CashLoad -> QPOSService.TransactionType.ECQ_CASH_LOAD
            DspreadTransactionType.ECQ_CashLoadVoid -> QPOSService.TransactionType.ECQ_CASH_LOAD_VOID
            DspreadTransactionType.ECQ_InquireLog -> QPOSService.TransactionType.ECQ_INQUIRE_LOG
            DspreadTransactionType.Refund -> QPOSService.TransactionType.REFUND
            DspreadTransactionType.UpdatePin -> QPOSService.TransactionType.UPDATE_PIN
        }

        // True only for exponent TWO. Every other exponent sends false to setAmountPoint.
        val hasTwoDecimals = money.currency.exponent == MaterialCurrency.Exponent.TWO
        val formattedAmount = formatAmount(money)

        logContext.start("Requested: setAmount", SetAmountLog(money, transactionType, formattedAmount, hasTwoDecimals))
        // Order matters: the decimal-point flag goes first, then the amount with a fixed "0" as
        // the second amount argument, then the currency symbol.
        qposService.setAmountPoint(hasTwoDecimals)
        qposService.setAmount(formattedAmount, "0", money.currency.code, qposTransactionType)
        qposService.setAmountIcon(money.currency.symbol)
    }

    override fun sendTime(terminalTime: String) {
        logContext.start("Requested: sendTime", SendTimeLog(terminalTime))
        qposService.sendTime(terminalTime)
    }

    override fun getPosInfo() {
        logContext.start("Requested: getPosInfo", GetQposInfoLog)
        qposService.getQposInfo()
    }

    override fun sendOnlineResult(tlv: String) {
        logContext.start("Requested: sendOnlineResult", SendOnlineResultLog(tlv))
        qposService.sendOnlineProcessResult(tlv)
    }

    override fun reset() {
        logContext.start("Requested: reset", ResetPosStatusLog)
        qposService.resetPosStatus()
    }

    override fun getPosId() {
        logContext.start("Requested: getPosId", GetQposIdLog)
        qposService.getQposId()
    }

    /**
     * Leading zeros are stripped from the converter's string, but the lookahead (?!$) keeps a
     * final character. For example, "0050" becomes "50" and "000" becomes "0", because the greedy
     * match backs off one zero before the end.
     */
    private fun formatAmount(money: BigDecimalMoney): String {
        return moneyConverter.convertToString(money).replaceFirst(Regex("^0+(?!$)"), "")
    }
}
