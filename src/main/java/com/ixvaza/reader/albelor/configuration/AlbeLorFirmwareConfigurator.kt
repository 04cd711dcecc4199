/*
 * Applies firmware to an AlbeLor reader by fetching the firmware bin file from the bundle handler
 * and passing it to AlbeLorHardwareReader.configureFirmwareWithFile, then returning that call's
 * LiveData. The steps and the error handling match the EMV configurator: the bundle lookup runs
 * first, then the hardware type check.
 */
package com.ixvaza.reader.albelor.configuration

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.configuration.model.exceptions.ConfigurationBundleFileNotFoundException
import com.ixvaza.reader.configuration.model.exceptions.ConfigurationBundleParseException
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.albelor.hardware.AlbeLorHardwareReader
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType

class AlbeLorFirmwareConfigurator (private val bundleHandler: AlbeLorConfigurationBundleHandler) : ReaderConfigurator {

    override fun configureOn(hardwareReader: HardwareReader, readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>> {
        return try {
            // This runs before the hardware check, so a non-AlbeLor HardwareReader still needs a
            // matching firmware file in the bundle before it gets its error result.
            val firmwareBinFile = bundleHandler.getBinFile(readerInfo)
            if (hardwareReader is AlbeLorHardwareReader){
                hardwareReader.configureFirmwareWithFile(firmwareBinFile)
            } else {
                MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ConfigurationInvalid,
                        "Reader's configuration type mismatch. Expected HardwareReader: AlbeLor")))
            }
        } catch (exception: Exception) {
            // Only bundle parse and file-not-found failures become a ConfigurationInvalid result;
            // a wrong model or any other exception is rethrown.
            return when (exception) {
                is ConfigurationBundleParseException,
                is ConfigurationBundleFileNotFoundException -> MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ConfigurationInvalid, exception.message + " " + readerInfo + "....")))
                else -> throw exception
            }
        }
    }
}
