/*
 * Describes the state of a device scan as one of three cases: idle, a list of found items with a
 * flag telling whether scanning is still running, or an error carrying an ErrorType and an
 * optional message.
 */
package com.ixvaza.reader.model

sealed class ScannerResult<T> {
    sealed class ErrorType {
        data class PermissionNotGiven(val listPermissionNeeded: List<String>) : ErrorType()
        object BluetoothNotAvailable : ErrorType()
        object BluetoothIsOff : ErrorType()
        object LocationIsOff : ErrorType()

    }

    class Success<T>(val list: List<T>, val isScanning: Boolean) : ScannerResult<T>() {
        override fun toString(): String = "Success isScanning:$isScanning -> list size:${list.size}"
    }

    class Error<T>(val type: ErrorType, val message: String? = null) : ScannerResult<T>() {
        override fun toString(): String = "Error type $type -> message: $message"
    }

    class Idle<T> : ScannerResult<T>() {
        override fun toString(): String = "IDLE"
    }

}
