/*
 * Lists the ways reader configuration can fail as a closed set. Cases without a message are
 * singletons, and the two cases that carry a message are classes. Each case overrides toString to
 * print a short label, appending the message where there is one.
 */
package com.galvevik.payments.transaction.model.reader.configuration

sealed class SDKReaderConfiguratorError {
    object InvalidDevice : SDKReaderConfiguratorError() {
        override fun toString() = "InvalidDevice"
    }

    object ConnectionFailed : SDKReaderConfiguratorError() {
        override fun toString() = "ConnectionFailed"
    }

    /**
     * Not a data class, so two instances with the same message are not equal.
     */
    class InvalidConfiguration(val message: String) : SDKReaderConfiguratorError() {
        override fun toString() = "InvalidConfiguration: $message "
    }

    class ConfigurationError(val message: String) : SDKReaderConfiguratorError() {
        override fun toString() = "InvalidParameter: $message "
    }

    object Aborted : SDKReaderConfiguratorError() {
        override fun toString() = "Aborted"
    }

    object InternalError : SDKReaderConfiguratorError() {
        override fun toString() = "InternalError"
    }
}
