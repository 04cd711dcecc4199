package com.ixvaza.reader.model.configuration

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.OperationUtils
import com.ixvaza.cps.utils.operations.switchMapWhenSuccess
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.model.operation.ReaderError

/**
 * Runs the configurators in order, each one after the previous succeeded; the first error ends it. Each goes through
 * the hardware reader, which reports a bundle lookup failure as ConfigurationInvalid.
 */
class ReaderConfigurationComposite(private val configurators: List<ReaderConfigurator>) : ReaderConfigurator {
    override fun configureOn(hardwareReader: HardwareReader, readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>> =
        configurators.fold(OperationUtils.getSuccessOperationEvent<ReaderError>() as LiveData<Operation<ReaderError, Unit>>) { previous, configurator ->
            previous.switchMapWhenSuccess { hardwareReader.configureWithConfigurator(configurator, readerInfo) }
        }
}
