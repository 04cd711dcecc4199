/*
 * Adapts an SDKLogger to the Logger interface by mapping integer levels to LogLevel values and
 * passing the title on as the tag.
 */
package com.galvevik.payments.transaction.logger

import com.ixvaza.cps.logger.Logger

internal class SDKLoggerWrapper(private val sdkLogger: SDKLogger) : Logger {

    override fun hasMessageLengthLimit(): Boolean = false

    override fun log(
        level: Int,
        title: String,
        message: String
    ) {
        // Logger levels run from 0 (error) to 4 (verbose)
        val sdkLogLevel =
            when (level) {
                0 -> SDKLogger.LogLevel.Error
                1 -> SDKLogger.LogLevel.Warn
                2 -> SDKLogger.LogLevel.Info
                3 -> SDKLogger.LogLevel.Debug
                // Any level outside 0..4, such as -1 or 7, also falls back to Verbose.
                4 -> SDKLogger.LogLevel.Verbose
                else -> SDKLogger.LogLevel.Verbose
            }

        sdkLogger.log(title, message, sdkLogLevel)
    }
}
