/*
 * Configures a QPOS reader's firmware from the file found in the bundle. configureOn looks up the
 * file and then passes it to the QPOS hardware reader, whose LiveData reports the result. A
 * non-QPOS reader gets an immediate ConfigurationInvalid error. Unlike the EMV configurators, this
 * one turns a missing or unparsable bundle into an error LiveData instead of letting the exception
 * through.
 */
package com.ixvaza.reader.qpos.configuration

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.configuration.model.exceptions.ConfigurationBundleFileNotFoundException
import com.ixvaza.reader.configuration.model.exceptions.ConfigurationBundleParseException
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.qpos.hardware.QposHardwareReader

internal class QposFirmwareConfigurator(
    private val bundleHandler: QposConfigurationBundleHandler
) : ReaderConfigurator {

    override fun configureOn(
        hardwareReader: HardwareReader,
        readerInfo: ReaderInfo
    ): LiveData<Operation<ReaderError, Unit>> {
        // The try covers both the lookup and the hardware call, so the two caught exception types
        // become errors whichever step throws them.
        return try {
            val configFile = bundleHandler.getFirmwareFile(readerInfo)
            return when (hardwareReader) {
                is QposHardwareReader -> {
                    hardwareReader.configureFirmwareWithFile(configFile)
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
        } catch (e: Exception) {
            // The message joins the exception text with readerInfo's string form, for example
            // "<message> <readerInfo>....".
            when (e) {
                is ConfigurationBundleFileNotFoundException,
                is ConfigurationBundleParseException -> {
                    MutableLiveData(
                        Operation.Error(
                            ReaderError(
                                ReaderErrorType.ConfigurationInvalid,
                                "${e.message} $readerInfo...."
                            )
                        )
                    )
                }
                else -> {
                    // Any other exception is rethrown unchanged to the caller of configureOn.
                    throw e
                }
            }
        }
    }
}
