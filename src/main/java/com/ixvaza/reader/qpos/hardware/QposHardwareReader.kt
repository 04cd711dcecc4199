/*
 * Extends the generic hardware reader with QPOS-only steps for loading firmware and EMV
 * configuration. Each step reports completion or a ReaderError through a LiveData Operation.
 */
package com.ixvaza.reader.qpos.hardware

import androidx.lifecycle.LiveData
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.qpos.configuration.QposConfig
import kotlin.Unit

interface QposHardwareReader : HardwareReader {
    fun configureFirmwareWithFile(firmwareFile: QposConfig.FirmwareFile): LiveData<Operation<ReaderError, Unit>>

    fun configureEmvWithXmlFile(emvXml: QposConfig.EmvXmlFile): LiveData<Operation<ReaderError, Unit>>

    /**
     * EMV can be configured either from a single XML file or from a pair of application and CAPK
     * binary files.
     */
    fun configureEmvWithBinFiles(appCapkPair: QposConfig.AppCapkPair): LiveData<Operation<ReaderError, Unit>>
}
