/*
 * Configures a QPOS reader's EMV settings from the bin app and CA key pair. configureOn looks up
 * both files and then hands them to the QPOS hardware reader, whose LiveData reports the outcome.
 * Any other reader type gets a LiveData that already holds a ConfigurationInvalid error.
 */
package com.ixvaza.reader.qpos.configuration

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.qpos.hardware.QposHardwareReader

internal class QposEmvBinConfigurator(
    private val bundleHandler: QposConfigurationBundleHandler
) : ReaderConfigurator {

    override fun configureOn(
        hardwareReader: HardwareReader,
        readerInfo: ReaderInfo
    ): LiveData<Operation<ReaderError, Unit>> {
        // Runs before the reader type check and is not caught, so a wrong reader model throws here
        // even when the hardware reader is not QPOS.
        val configPairs = bundleHandler.getEmvFiles(readerInfo)
        // Only QposHardwareReader exposes configureEmvWithBinFiles, so the smart cast is needed.
        return when (hardwareReader) {
            is QposHardwareReader -> {
                hardwareReader.configureEmvWithBinFiles(configPairs)
            }
            else -> MutableLiveData(
                Operation.Error(
                    ReaderError(
                        ReaderErrorType.ConfigurationInvalid,
                        "Reader's configuration type mismatch. Expected HardwareReader: QPOS"
                    )
                )
            )
        }
    }
}
