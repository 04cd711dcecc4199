/*
 * Wraps a QPOSService so callers reach the card reader through one class whose methods each
 * forward to the held service and return whatever it returns. Most methods pass their arguments
 * straight through. The exceptions are connectBluetoothDevice, which adds two fixed arguments, and
 * setContext and cleanContext, which supply the stored application context or null in place of a
 * parameter. Some wrapper names differ from the service methods they call, as when
 * updateEmvBinConfig calls updateEmvConfig. The wrapper keeps no state of its own and enforces no
 * order of calls.
 */
package com.ixvaza.reader.qpos.wrapper

import android.content.Context
import android.os.Handler

import com.dspread.xpos.QPOSService

import java.util.ArrayList
import java.util.Hashtable

/**
 * Both constructor values stay fixed for the wrapper's lifetime, and applicationContext is used
 * only by setContext.
 */
class QposServiceWrapper(
    private val realService: QPOSService,
    private val applicationContext: Context,
) {

    /**
     * Passes null to the same service setter to which setContext passes applicationContext, so the
     * two calls undo each other.
     */
    fun cleanContext() {
        realService.setConext(null)
    }

    fun clearBluetoothBuffer() {
        realService.clearBluetoothBuffer()
    }

    fun connectBluetoothDevice(blueToothAddress: String) {
        // Only the address comes from the caller, while true and 25 are fixed here, so every
        // connection made through the wrapper uses the same two values.
        realService.connectBluetoothDevice(true, 25, blueToothAddress)
    }

    fun disconnectBT() {
        realService.disconnectBT()
    }

    fun doCheckCard(timeout: Int) {
        realService.doCheckCard(timeout)
    }

    fun doEmvApp(emvOption: QPOSService.EmvOption) {
        realService.doEmvApp(emvOption)
    }

    fun finalConfirm(isConfirmed: Boolean) {
        realService.finalConfirm(isConfirmed)
    }

    fun getFormatId(): String {
        return realService.getFormatId()
    }

    fun getICCTag(
        cardType: Int,
        tagCount: Int,
        tagArrStr: String
    ): Hashtable<String, String> {
        return realService.getICCTag(cardType, tagCount, tagArrStr)
    }

    /**
     * The return type is nullable because the service's listener property is read as is, so a null
     * comes back unchanged.
     */
    fun getListener(): QPOSService.QPOSServiceListener? {
        return realService.listener;
    }

    fun getNfcBatchData(): Hashtable<String, String> {
        return realService.nfcBatchData
    }

    fun getPin(
        encryptType: Int,
        keyIndex: Int,
        maxLen: Int,
        typeFace: String,
        cardNo: String,
        data: String,
        timeout: Int
    ) {
        realService.getPin(encryptType, keyIndex, maxLen, typeFace, cardNo, data, timeout)
    }

    fun getQposId() {
        realService.getQposId()
    }

    fun getQposInfo() {
        realService.getQposInfo()
    }

    fun getUpdateProgress(): Int {
        return realService.updateProgress
    }

    fun initListener(
        mHandler: Handler,
        qposCallback: QposCallback,
    ) {
        realService.initListener(mHandler, qposCallback)
    }

    /**
     * Unlike the overload above, this one takes no Handler and accepts a null callback, which it
     * passes to the service unchanged.
     */
    fun initListener(qposCallback: QposCallback?) {
        realService.initListener(qposCallback)
    }

    fun isCardExist(timeout: Int): Boolean {
        return realService.isCardExist(timeout)
    }

    fun isServerConnected(isConnected: Boolean) {
        realService.isServerConnected(isConnected)
    }

    fun resetPosStatus() {
        realService.resetPosStatus()
    }

    fun selectEmvApp(index: Int) {
        realService.selectEmvApp(index)
    }

    fun sendOnlineProcessResult(tlv: String) {
        realService.sendOnlineProcessResult(tlv)
    }

    fun sendTime(terminalTime: String) {
        realService.sendTime(terminalTime)
    }

    fun setAmount(
        amount: String,
        cashbackAmount: String,
        currencyCode: String,
        transactionType: QPOSService.TransactionType
    ) {
        realService.setAmount(amount, cashbackAmount, currencyCode, transactionType)
    }

    fun setAmountIcon(amountIcon: String) {
        realService.setAmountIcon(amountIcon)
    }

    fun setAmountPoint(enablePoint: Boolean) {
        realService.setAmountPoint(enablePoint)
    }

    fun setCardTradeMode(cardTradeMode: QPOSService.CardTradeMode) {
        realService.setCardTradeMode(cardTradeMode)
    }

    fun setContext() {
        realService.setConext(applicationContext)
    }

    fun setFormatId(value: String) {
        realService.setFormatId(value)
    }

    fun updateEmvAPP(
        operationType: QPOSService.EMVDataOperation,
        tagName: ArrayList<String>
    ) {
        realService.updateEmvAPP(operationType, tagName)
    }

    fun updateEmvAPPByTlv(
        operationType: QPOSService.EMVDataOperation,
        appTlv: String
    ) {
        realService.updateEmvAPPByTlv(operationType, appTlv)
    }

    /**
     * The Bin name exists only in the wrapper, and the two configuration strings go in the same
     * order to updateEmvConfig.
     */
    fun updateEmvBinConfig(
        emvAppCfg: String,
        emvCapkCfg: String
    ) {
        realService.updateEmvConfig(emvAppCfg, emvCapkCfg)
    }

    fun updateEmvXmlConfig(xml: String) {
        realService.updateEMVConfigByXml(xml)
    }

    /**
     * Returns the service's Int result unchanged, and the wrapper neither reads nor checks it.
     */
    fun updateFirmware(
        data: ByteArray,
        address: String
    ): Int{
        return realService.updatePosFirmware(data, address)
    }

}
