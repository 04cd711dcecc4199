/*
 * No-op SDKLogger implementation, where every log call returns without effect.
 */
package com.galvevik.payments.transaction.logger

internal class SDKLoggerStub : SDKLogger {

    override fun log(
        tag: String,
        message: String,
        level: SDKLogger.LogLevel
    ) {
        // Discards all messages
    }
}
