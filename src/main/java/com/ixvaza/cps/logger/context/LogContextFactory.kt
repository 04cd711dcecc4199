/*
 * Builds a tree log context writing to one logger at a fixed level; user reporting turns on
 * masking.
 */
package com.ixvaza.cps.logger.context

import com.ixvaza.cps.logger.Logger

class LogContextFactory(
    private val logger: Logger,
    private val isUserReportingEnabled: Boolean = true
) {
    fun getLogContext(name: String, eventLevel: LogLevel, title: String = ""): LogContext =
        TreeLogContext(LogWriter(logger, name, eventLevel, isUserReportingEnabled), title)
}
