/*
 * Closed set of reasons a reader configuration can fail. The object cases are singletons,
 * InvalidConfiguration and ConfigurationError also carry a message, and every case overrides
 * toString to give a readable label.
 */
package com.ixvaza.payments.transaction.transaction.reader.configuration

sealed class ReaderConfiguratorError {
    object InvalidDevice : ReaderConfiguratorError() {
        override fun toString(): String {
            return "InvalidDevice"
        }
    }

    object ConnectionFailed : ReaderConfiguratorError() {
        override fun toString(): String {
            return "ConnectionFailed"
        }
    }

    /**
     * toString gives the label, then the message, then a trailing space.
     */
    class InvalidConfiguration(val message: String) : ReaderConfiguratorError() {
        override fun toString(): String {
            return "InvalidConfiguration: $message "
        }
    }
    class ConfigurationError(val message: String) : ReaderConfiguratorError() {
        override fun toString(): String {
            // Renders under the InvalidParameter label, followed by the message and a trailing
            // space.
            return "InvalidParameter: $message "
        }
    }
    object Aborted : ReaderConfiguratorError() {
        override fun toString(): String {
            return "Aborted"
        }
    }

    object InternalError : ReaderConfiguratorError() {
        override fun toString(): String {
            return "InternalError"
        }
    }
}
