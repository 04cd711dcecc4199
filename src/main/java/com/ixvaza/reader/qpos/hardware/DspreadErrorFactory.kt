/*
 * Translates errors reported by the QPOS SDK into the reader's own DspreadError, keeping the
 * caller's message unchanged and collapsing the SDK's error values into a smaller set of
 * DspreadErrorType categories.
 */
package com.ixvaza.reader.qpos.hardware

import com.dspread.xpos.QPOSService
import com.ixvaza.reader.dspread.DspreadError
import com.ixvaza.reader.dspread.DspreadErrorType

object DspreadErrorFactory {
    fun fromQposError(hardwareQposError: QPOSService.Error, message: String): DspreadError =
        DspreadError(
            type = when (hardwareQposError) {
                QPOSService.Error.DEVICE_BUSY -> DspreadErrorType.DEVICE_BUSY
                QPOSService.Error.DEVICE_RESET -> DspreadErrorType.DEVICE_RESET
                QPOSService.Error.INPUT_INVALID_FORMAT -> DspreadErrorType.INPUT_INVALID_FORMAT
                // An unavailable command and a communication failure both become CMD_ERROR, so
                // callers cannot tell these two apart from the type alone.
                QPOSService.Error.CMD_NOT_AVAILABLE,
                QPOSService.Error.COMM_ERROR -> DspreadErrorType.CMD_ERROR

                // Both timeout variants map to one TIMEOUT type, and every SDK error not listed
                // falls through to UNKNOWN.
                QPOSService.Error.TIMEOUT,
                QPOSService.Error.CMD_TIMEOUT -> DspreadErrorType.TIMEOUT

                else -> DspreadErrorType.UNKNOWN
            },
            message = message,
        )
}
