package com.ixvaza.cps.logger

/**
 * Where the log lines end. Levels: 0 Error, 1 Warn, 2 Info, 3 Debug, 4 Verbose.
 */
interface Logger {
    fun hasMessageLengthLimit(): Boolean
    fun log(level: Int, title: String, message: String)
}
