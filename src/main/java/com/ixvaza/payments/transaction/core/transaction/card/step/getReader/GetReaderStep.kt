/*
 * Looks up the Reader for the chosen device through ReadersService. It pairs that reader with the
 * configuration given alongside the device, producing the ConfigurableReader that later steps work
 * on. Only the success value is mapped, so a failed lookup surfaces as the service's
 * ReaderServiceError. The step can always be aborted, and toString includes the device.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.getReader

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.mapValueWhenSuccess
import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.service.ReaderServiceError
import com.ixvaza.reader.service.ReadersService

class GetReaderStep(
    private val readersService: ReadersService,
    val device: Device,
    val configuration: ReaderConfiguration
) : TransactionStep {

    override fun canAbort(): Boolean = true

    /**
     * The reader found for the device is paired with the configuration chosen with it.
     */
    fun getReader(): LiveData<Operation<ReaderServiceError, ConfigurableReader>> =
        readersService.getReader(device).mapValueWhenSuccess { ConfigurableReader(it, configuration) }

    override fun toString(): String = "${GetReaderStep::class.simpleName}(device=$device)"
}
