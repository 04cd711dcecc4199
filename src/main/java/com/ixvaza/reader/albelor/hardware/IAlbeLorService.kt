/*
 * Extends DspreadPosService with an AlbeLor listener and with methods that push firmware bytes to
 * an address, EMV configuration JSON and EMV app tag operations.
 */
package com.ixvaza.reader.albelor.hardware

import com.ixvaza.reader.dspread.DspreadPosService
import com.albelor.xpos.MPOSService

interface IAlbeLorService: DspreadPosService {

    interface Listener: DspreadPosService.Listener {
        fun onRequestingPinAutomatically()
    }

    fun init(listener: Listener)

    fun updateFirmwareWithFile(data: ByteArray, address: String)

    fun updateEmvConfigurationWithFiles(terminalConfigurationJson: String)

    fun updateEmvAPP(operationType: MPOSService.EMVDataOperation, appTag: List<String>)

}
