/*
 * Defines the callbacks a scan reports to: repeated device-list updates, a finish signal, and
 * errors typed by a sealed set of causes.
 */
package com.galvevik.payments.transaction.model.scanService

import com.galvevik.payments.transaction.model.reader.SDKDevice

interface SDKScannerResultListener {
    fun onDeviceListUpdated(scannedDevices: List<SDKDevice>)
    fun onScanFinish()
    fun onError(errorType: ErrorType, message: String? = null)

    sealed class ErrorType {
        object BluetoothIsOff : ErrorType()
        object LocationIsOff : ErrorType()
        object BluetoothNotAvailable : ErrorType()
        // Carries the list of permission names reported as needed.
        data class PermissionNotGiven(val listPermissionNeeded: List<String>) : ErrorType()
    }
}
