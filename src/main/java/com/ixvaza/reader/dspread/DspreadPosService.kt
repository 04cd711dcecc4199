/*
 * Defines the contract for driving a card reader: the outer interface takes amounts, EMV choices,
 * connection targets and timeouts, and the nested Listener declares the callbacks that report
 * reader events and results. Nearly every command returns Unit, so outcomes are expected through
 * Listener. Only getNfcRefundTerminationResult and isCardExist hand a value straight back.
 */
package com.ixvaza.reader.dspread

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.others.tlv.Tlv
import com.ixvaza.reader.dspread.model.DspreadCardTradeMode
import com.ixvaza.reader.dspread.model.DspreadEmvResultData
import com.ixvaza.reader.dspread.model.DspreadEmvUpdateResult
import com.ixvaza.reader.dspread.model.DspreadFirmwareUpdateResult
import com.ixvaza.reader.dspread.model.DspreadInfoData
import com.ixvaza.reader.dspread.model.DspreadNfcResult
import com.ixvaza.reader.dspread.model.DspreadSwipeResult
import com.ixvaza.reader.dspread.model.DspreadTradeResultError
import com.ixvaza.reader.dspread.model.DspreadTransactionResult
import com.ixvaza.reader.dspread.model.DspreadTransactionType

interface DspreadPosService {

    fun getNfcRefundTerminationResult(): DspreadNfcResult
    fun reset()

    /**
     * Takes the online response as one TLV string, whereas onEmvTransactionFinalResult delivers
     * parsed Tlv objects.
     */
    fun sendOnlineResult(tlv: String)
    fun selectEmvApp(index: Int)
    fun setEmvServerConnected(connected: Boolean)
    fun setEmvFinalConfirm(confirmed: Boolean)

    fun setAmount(amount: BigDecimalMoney, transactionType: DspreadTransactionType)
    fun startEmv()

    fun connectBluetoothDevice(blueToothAddress: String)

    fun disconnect()
    fun getPosId()
    fun getPosInfo()
    fun waitForCard(cardTradeMode: DspreadCardTradeMode, timeout: Int)

    fun finish()

    fun isCardExist(timeout: Int): Boolean

    /**
     * Every callback returns Unit, so a Listener only receives events; several payloads (tlvList,
     * nfcData, swipeData, the id string) are nullable and each implementation must handle null.
     */
    interface Listener {
        fun onChipInserted()
        fun onInfoResult(infoData: DspreadInfoData)
        /**
         * result is non-null while tlvList may be null, so handlers must read the outcome from
         * result.
         */
        fun onEmvTransactionFinalResult(result: DspreadTransactionResult, tlvList: List<Tlv>?)
        fun onMustSelectEmvApp(appNames: List<String>)
        fun onEmvRequestOnlineProcess(emvResultData: DspreadEmvResultData)
        fun onReturnReversalData(tlv: String)
        fun onNfcTap(nfcData: DspreadNfcResult?)
        fun onReadCardError(tradeResultError: DspreadTradeResultError)
        fun onEmvRequestFinalConfirm()
        fun onError(error: DspreadError)
        fun onEmvRequestIsServerConnected()
        fun onReturnUpdateEmvResult(isSuccess: Boolean)
        fun onReturnUpdateFirmwareResult(result: DspreadFirmwareUpdateResult)
        fun onConnected()
        fun onDisconnected()
        fun onNoPosDetected()
        fun onNoPosDetectedUnbond()
        fun onCustomConfigResult(result: DspreadEmvUpdateResult)
        fun onIdResult(string: String?)
        fun onSwipeResult(swipeData: DspreadSwipeResult?)

    }
}
