package com.ixvaza.payments.transaction.core.transaction.card.step.requireReadMode

import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.payments.transaction.model.transaction.card.ReadConfig

/**
 * The connected reader, its info and the read config to wait for a card with.
 */
data class RequireReadModeStepResult(
    val configurableReader: ConfigurableReader,
    val readerInfo: ReaderInfo,
    val readConfig: ReadConfig
)
