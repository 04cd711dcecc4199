/*
 * Failure kinds ReadersService reports when a requested reader cannot be obtained.
 */
package com.ixvaza.reader.service

enum class ReaderServiceError {
    DeviceNotAvailable,
    DeviceNotSupported
}
