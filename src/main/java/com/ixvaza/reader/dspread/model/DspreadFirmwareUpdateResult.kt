/*
 * Firmware update status values, ranging from success and failures to Updating and
 * UsbReconnecting.
 */
package com.ixvaza.reader.dspread.model

enum class DspreadFirmwareUpdateResult {
    UpdateSuccess,
    UpdateFail,
    UpdatePacketVerifyError,
    UpdatePacketLenError,
    UpdateLowPower,
    Updating,
    UsbReconnecting
}
