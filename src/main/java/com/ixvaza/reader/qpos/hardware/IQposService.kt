/*
 * Declares the contract for driving a QPOS device on top of DspreadPosService: PIN entry, firmware
 * and EMV configuration updates, terminal time and PIN format. Most commands return Unit, so data
 * coming back, such as PIN results or time requests, reaches the caller through the Listener
 * passed to init.
 */
package com.ixvaza.reader.qpos.hardware

import com.dspread.xpos.QPOSService
import com.ixvaza.reader.dspread.DspreadPosService
import com.ixvaza.reader.dspread.model.DspreadPinData

interface IQposService : DspreadPosService {

    fun init(listener: Listener)
    /**
     * Returns progress as a plain Int; its scale is set by the implementation.
     */
    fun getUpdateProgress(): Int
    fun getPin(cardNo: String, timeout: Int)
    fun updateFirmwareWithFile(firmware: ByteArray, address: String)
    fun updateEmvConfigurationWithBinFiles(emvAppCfg: String, emvCapkCfg: String)
    fun updateEmvConfigurationWithXmlFiles(xml: String)
    fun updateEmvAPP(operationType: QPOSService.EMVDataOperation, appTag: List<String>)
    fun updateEmvAPPByTlv(operationType: QPOSService.EMVDataOperation, appTlv: String)
    fun sendTime(terminalTime: String)
    fun setPinEncryptionFormat(formatId: String)

    /**
     * Adds QPOS-specific callbacks to the base listener, so the object passed to init must handle
     * these as well as the inherited events.
     */
    interface Listener : DspreadPosService.Listener {
        fun onRequestingPinAutomatically()
        fun onPinResult(data: DspreadPinData)
        fun onCardWasRemoved()
        fun onRequestTime()
    }
}
