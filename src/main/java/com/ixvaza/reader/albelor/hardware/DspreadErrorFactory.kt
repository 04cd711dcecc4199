/*
 * Maps MPOSService errors to DspreadError values and keeps the caller's message unchanged.
 */
package com.ixvaza.reader.albelor.hardware

import com.ixvaza.reader.dspread.DspreadError
import com.ixvaza.reader.dspread.DspreadErrorType
import com.albelor.xpos.MPOSService

object DspreadErrorFactory {

    fun fromMposError(hardwareQposError: MPOSService.Error, message: String): DspreadError {
        val type =  when (hardwareQposError) {
            MPOSService.Error.DEVICE_BUSY -> DspreadErrorType.DEVICE_BUSY
            MPOSService.Error.DEVICE_RESET -> DspreadErrorType.DEVICE_RESET
            MPOSService.Error.INPUT_INVALID_FORMAT -> DspreadErrorType.INPUT_INVALID_FORMAT
            // Communication failures and unavailable commands collapse into one CMD_ERROR type, so
            // callers cannot tell them apart afterwards.
            MPOSService.Error.COMM_ERROR, MPOSService.Error.CMD_NOT_AVAILABLE -> DspreadErrorType.CMD_ERROR
            // Both timeout kinds map to TIMEOUT, and any error not listed here becomes UNKNOWN.
            MPOSService.Error.TIMEOUT, MPOSService.Error.CMD_TIMEOUT -> DspreadErrorType.TIMEOUT
            else -> DspreadErrorType.UNKNOWN
        }
        return DspreadError(type, message)
    }
}
