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

/**
 * Configures a QPOS reader's EMV settings from one full XML file. configureOn looks up the file
 * and then passes it to the QPOS hardware reader, whose LiveData reports the outcome. Any other
 * reader type gets a LiveData that already holds a ConfigurationInvalid error.
 */
internal class QposEmvXmlConfigurator(
    private val bundleHandler: QposConfigurationBundleHandler
) : ReaderConfigurator {

    override fun configureOn(
        hardwareReader: HardwareReader,
        readerInfo: ReaderInfo
    ): LiveData<Operation<ReaderError, Unit>> {
        // Runs before the reader type check and is not caught, so a wrong model or a failed lookup
        // throws to the caller.
        val emvXmlFiles = bundleHandler.getEmvXmlFile(readerInfo)
        // Only QposHardwareReader exposes configureEmvWithXmlFile, so the smart cast is needed.
        return when (hardwareReader) {
            is QposHardwareReader -> {
                hardwareReader.configureEmvWithXmlFile(emvXmlFiles)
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
