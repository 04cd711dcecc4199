package com.ixvaza.reader.model.configuration

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.model.operation.ReaderError

/**
 * Writes one configuration (EMV files, firmware...) on a connected reader.
 */
interface ReaderConfigurator {
    fun configureOn(hardwareReader: HardwareReader, readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>>
}
