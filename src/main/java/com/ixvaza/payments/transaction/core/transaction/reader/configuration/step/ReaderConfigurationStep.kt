package com.ixvaza.payments.transaction.core.transaction.reader.configuration.step

/**
 * A step of the reader configuration; the intent lets abort() through only while the current step
 * allows it.
 */
interface ReaderConfigurationStep {
    fun canAbort(): Boolean
}
