/*
 * The error kinds of DspreadError, with UNKNOWN covering anything not listed.
 */
package com.ixvaza.reader.dspread

enum class DspreadErrorType {
    DEVICE_BUSY,
    DEVICE_RESET,
    INPUT_INVALID_FORMAT,
    CMD_ERROR,
    TIMEOUT,
    UNKNOWN
}
