package com.ixvaza.cps.logger.context

/**
 * One entry of a log tree. Every log call writes its line at once.
 */
interface LogElement {
    /** Writes the message and returns its entry, so children can follow it. */
    infix fun log(message: String): LogElement
    fun log(title: String, value: Any?)
    /** Like log, but the value is masked when user reporting is enabled. */
    fun logSensitive(title: String, value: Any?)
    fun put(key: String, value: Any?)
    /** Entries beside this one, one step in. */
    infix fun withChild(block: LogElement.() -> Unit)
    /** Details one level down; returns this element. */
    fun withLowerChild(block: LogElement.() -> Unit): LogElement
}
