/*
 * Sends a small log tree through LogContextFactory into a logger that records each line as
 * "level|title|message", and compares the exact lines. The expected lines show the layout rules:
 * the context's header line first, entries inside start indented by two spaces, withChild lines
 * nested with └, withLowerChild lines with ·, and byte arrays written as hex. Sensitive values are
 * masked only when user reporting is on.
 */
package com.ixvaza.cps.logger

import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LogContextTest {

    private class RecordingLogger(private val limit: Boolean = false) : Logger {
        val lines = ArrayList<String>()
        override fun hasMessageLengthLimit() = limit
        override fun log(level: Int, title: String, message: String) {
            lines.add("$level|$title|$message")
        }
    }

    private fun logTree(logger: Logger, userReporting: Boolean) {
        val context = LogContextFactory(logger, isUserReportingEnabled = userReporting)
            .getLogContext("CardTransaction", LogLevel.Info, "----")
        context.start("Requested: Sale") {
            // The bytes 0x0A and 0x1B are written as "0A1B".
            log("Amount:", byteArrayOf(0x0A, 0x1B))
            logSensitive("CardNo:", "4111111111111111")
            withChild { log("call") }
        }
        context.log("getReader").withLowerChild { log("detail") }
    }

    @Test
    fun treeReachesConfiguredLoggerAndMasksSensitiveValuesWhenReporting() {
        val logger = RecordingLogger()
        logTree(logger, userReporting = true)

        assertEquals(
            listOf(
                "2|CardTransaction|----",
                "2|CardTransaction|Requested: Sale",
                "2|CardTransaction|  Amount: 0A1B",
                "2|CardTransaction|  CardNo: ██",
                "2|CardTransaction|    └ call",
                "2|CardTransaction|getReader",
                "2|CardTransaction|    · detail"
            ),
            logger.lines
        )

        val debugLogger = RecordingLogger()
        logTree(debugLogger, userReporting = false)
        // With user reporting off, logSensitive writes the value as given.
        assertTrue(debugLogger.lines.contains("2|CardTransaction|  CardNo: 4111111111111111"))
    }

    @Test
    fun splitsLongLinesWhenTheLoggerHasALengthLimit() {
        val logger = RecordingLogger(limit = true)
        // 5000 characters to a logger with a length limit arrive as two lines.
        LogContextFactory(logger).getLogContext("X", LogLevel.Info).log("a".repeat(5000))
        assertEquals(2, logger.lines.size)
    }
}
