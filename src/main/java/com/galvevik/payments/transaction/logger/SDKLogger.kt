/*
 * Log sink interface that receives a tag, a message and one of five severity levels.
 */
package com.galvevik.payments.transaction.logger

interface SDKLogger {

    enum class LogLevel {
        Error, Warn, Info, Debug, Verbose
    }

    fun log(
        tag: String,
        message: String,
        level: LogLevel
    )
}
