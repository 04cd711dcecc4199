/*
 * Loads EMV configuration onto an AlbeLor reader. The bundle handler finds the file for the
 * reader's model and hardware version, and the file goes to
 * AlbeLorHardwareReader.configureEmvWithFiles, whose LiveData becomes the result. A missing or
 * unparsable bundle file becomes a ConfigurationInvalid error result, while every other exception,
 * ConfigurationWrongModelException included, escapes to the caller.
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

class AlbeLorEmvConfigurator(private val bundleHandler: AlbeLorConfigurationBundleHandler) : ReaderConfigurator {
    override fun configureOn(hardwareReader: HardwareReader, readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>> {
        return try {
            // Throws ConfigurationWrongModelException for any model other than DspreadAlbeLor, and
            // the catch below rethrows it.
            val emvConfig = bundleHandler.getEmvFile(readerInfo)
            // The bundle lookup has already run, so a non-AlbeLor reader fails only after the
            // file is found. It gets an error result, not an exception.
            if (hardwareReader is AlbeLorHardwareReader){
                hardwareReader.configureEmvWithFiles(emvConfig)
            } else {
                MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ConfigurationInvalid, "Reader's configuration type mismatch. Expected HardwareReader: AlbeLor")))
            }
        } catch (exception: Exception) {
            // The error text is the exception message, a space, ReaderInfo's string form and four
            // dots; a null message shows up as the word null.
            return when (exception) {
                is ConfigurationBundleParseException,
                is ConfigurationBundleFileNotFoundException -> MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ConfigurationInvalid, exception.message + " " + readerInfo + "....")))
                else -> throw exception
            }
        }
    }
}
