/*
 * Writes a tree of log lines through one shared LogWriter: every element carries a depth and a
 * marker, and each line is indented two spaces per depth. TreeLogContext starts at depth 0 and
 * runs the start block at depth 1; withChild adds one level with "└ ", withLowerChild two with "·
 * ".
 */
package com.ixvaza.cps.logger.context

import com.ixvaza.cps.logger.Logger
import java.util.Hashtable

private const val MAX_MESSAGE_LENGTH = 4000
private const val MASK = "██"

/**
 * Writes the lines of one context to the logger, one at a time.
 */
internal class LogWriter(
    private val logger: Logger,
    private val name: String,
    private val level: LogLevel,
    val masksSensitive: Boolean
) {
    /**
     * Synchronized so the chunks of one line do not interleave with another thread's lines on this
     * writer.
     */
    @Synchronized
    fun write(depth: Int, marker: String, text: String) {
        // Depth 2, marker "└ " and text "id 7" give "    └ id 7".
        val line = "  ".repeat(depth) + marker + text
        if (logger.hasMessageLengthLimit()) {
            // A 9000-character line goes out as pieces of 4000, 4000 and 1000; only the first
            // carries the indent.
            line.chunked(MAX_MESSAGE_LENGTH).forEach { logger.log(level.ordinal, name, it) }
        } else {
            logger.log(level.ordinal, name, line)
        }
    }
}

internal open class TreeLogElement(
    protected val writer: LogWriter,
    private val depth: Int,
    private val marker: String
) : LogElement {

    override fun log(message: String): LogElement {
        writer.write(depth, marker, message)
        return TreeLogElement(writer, depth, marker)
    }

    override fun log(title: String, value: Any?) {
        writer.write(depth, marker, "$title ${render(value)}")
    }

    override fun logSensitive(title: String, value: Any?) {
        writer.write(depth, marker, "$title ${if (writer.masksSensitive) MASK else render(value)}")
    }

    override fun put(key: String, value: Any?) = log("$key:", value)

    override fun withChild(block: LogElement.() -> Unit) {
        TreeLogElement(writer, depth + 1, "└ ").block()
    }

    override fun withLowerChild(block: LogElement.() -> Unit): LogElement {
        TreeLogElement(writer, depth + 2, "· ").block()
        return this
    }

    /**
     * Bytes print as uppercase hex with no separators, so 0x0A and 0xFF give 0AFF; Hashtable
     * entries, iterables and arrays render each element recursively.
     */
    private fun render(value: Any?): String = when (value) {
        is ByteArray -> value.joinToString("") { "%02X".format(it) }
        is Hashtable<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${render(it.value)}" }
        is Iterable<*> -> value.joinToString(", ", "[", "]") { render(it) }
        is Array<*> -> value.joinToString(", ", "[", "]") { render(it) }
        else -> value.toString()
    }
}

internal class TreeLogContext(writer: LogWriter, private val title: String) :
    TreeLogElement(writer, 0, ""), LogContext {

    override fun start(title: String, block: LogElement.() -> Unit) {
        if (this.title.isNotEmpty()) writer.write(0, "", this.title)
        writer.write(0, "", title)
        TreeLogElement(writer, 1, "").block()
    }
}
