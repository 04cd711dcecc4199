package com.ixvaza.payments.transaction.core.transaction.card.step.getReader

import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.reader.Reader

/**
 * A reader together with the configuration it is prepared with for this transaction.
 */
data class ConfigurableReader(val reader: Reader, val configuration: ReaderConfiguration) {
    fun toReader(): Reader = reader
}
