/*
 * Forwards each reader operation to the wrapped MPOSService, so callers work with this class
 * instead of the service itself. Its only state is that service and the application context given
 * at construction. setContext passes that context on by default, and cleanContext clears it by
 * passing null. Apart from getMposId and isServerConnected, every method returns whatever the
 * matching service call returns.
 */
package com.ixvaza.reader.albelor.wrapper

import android.content.Context
import android.os.Handler

import com.ixvaza.reader.albelor.hardware.AlbeLorCallback
import com.albelor.xpos.MPOSService

import java.util.Hashtable

/**
 * Deprecation warnings are suppressed for the whole class, so calls into deprecated service
 * members compile without warnings.
 */
@Suppress("DEPRECATION")
class AlbeLorServiceWrapper(
    private val realService: MPOSService,
    private val applicationContext: Context
) {
    /**
     * The default is read from the constructor's context at each call, and an explicit null is
     * passed on unchanged, just as cleanContext does.
     */
    fun setContext(applicationContext: Context? = this.applicationContext) =
        realService.setConext(applicationContext)

    fun cleanContext() = realService.setConext(null)

    fun clearBluetoothBuffer() = realService.clearBluetoothBuffer()

    fun connectBluetoothDevice(
        auto: Boolean,
        bondtime: Int,
        connectionCount: Int,
        blueToothAddress: String
    ) = realService.connectBluetoothDevice(auto, bondtime, connectionCount, blueToothAddress)

    fun disconnectBT() = realService.disconnectBT()


    fun doEmvApp(emvOption: MPOSService.EmvOption) = realService.doEmvApp(emvOption)

    fun doPollCard(timeout: Int) = realService.doPollCard(timeout)

    fun finalConfirm(isConfirmed: Boolean) = realService.finalConfirm(isConfirmed)
    /**
     * Unlike the other methods, the return type is declared here: a Hashtable of tag strings to
     * values.
     */
    fun getICCTag(encType: Int, tagArrStr: String): Hashtable<String, String> =
        realService.getICCTag(encType, tagArrStr)

    /**
     * There is no service call here: every call throws UnsupportedOperationException, so no
     * identifier can be read through this method.
     */
    fun getMposId() {
        throw UnsupportedOperationException()
    }

    fun getMposInfo() = realService.getMposInfo()

    /**
     * This overload also passes a Handler, while the one below takes only a callback, which may be
     * null.
     */
    fun initListener(handler: Handler, qposCallback: AlbeLorCallback) =
        realService.initListener(handler, qposCallback)

    fun initListener(qposCallback: AlbeLorCallback?) = realService.initListener(qposCallback)

    fun isCardExist() = realService.isCardExist

    /**
     * Because this is a block body, the method returns Unit whatever the service call returns.
     */
    fun isServerConnected(isConnected: Boolean) {
        realService.isServerConnected(isConnected)
    }

    fun resetPosStatus() = realService.resetPosStatus()

    fun selectEmvApp(index: Int) = realService.selectEmvApp(index)

    fun sendOnlineProcessResult(tlv: String) = realService.sendOnlineProcessResult(tlv)

    fun setAmount(
        amount: String,
        cashbackAmount: String,
        currencyCode: String,
        transactionType: MPOSService.TransactionType
    ) = realService.setAmount(amount, cashbackAmount, currencyCode, transactionType)

    fun setAmountPoint(enablePoint: Boolean) = realService.setAmountPoint(enablePoint)

    fun setCardTradeMode(cardTradeMode: MPOSService.CardTradeMode) =
        realService.setCardTradeMode(cardTradeMode)

    fun updateEmvAPP(operationType: MPOSService.EMVDataOperation, tagName: String) =
        realService.updateEmvAPP(operationType, tagName)


    fun updatePosFirmware(data: ByteArray, deviceAddress: String) =
        realService.updatePosFirmware(data, deviceAddress)

    fun updateTerminalEmvConfig(terminalEmvCfgData: String) =
        realService.updateTerminalEmvConfig(terminalEmvCfgData)


}
