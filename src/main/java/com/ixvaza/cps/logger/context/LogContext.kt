package com.ixvaza.cps.logger.context

interface LogContext : LogElement {
    /** Writes the context title (when set), then the message, then runs the block one level in. */
    fun start(title: String = "", block: LogElement.() -> Unit = {})
}
