/*
 * Asks the readers service for the reader that matches a device, and exposes that lookup as a step
 * that can be aborted.
 */
package com.ixvaza.payments.transaction.core.transaction.reader.configuration.step

import androidx.lifecycle.LiveData

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.utils.operations.mapOperationWhenSuccess
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.reader.Reader
import com.ixvaza.reader.service.ReaderServiceError
import com.ixvaza.reader.service.ReadersService

internal class GetReaderStep(
    private val readersService: ReadersService,
    val device: Device
) : ReaderConfigurationStep {
    override fun canAbort(): Boolean = true

    fun getReader(): LiveData<Operation<ReaderServiceError, Reader>> {
        // Each success from the service is rewrapped as a new Operation.Success holding the same
        // reader. Errors keep their ReaderServiceError type.
        return readersService.getReader(device)
            .mapOperationWhenSuccess { Operation.Success<ReaderServiceError, Reader>(it) }
    }
}
