/*
 * Holds the result of starting card waiting: the reader used, its MustGoOnline answer, and the
 * reader info and read config that go with it.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.waitCard

import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.payments.transaction.model.transaction.card.ReadConfig
import com.ixvaza.reader.model.ReaderResult

/**
 * readerResult is typed as MustGoOnline, so no other reader result can be stored here.
 */
data class StartCardWaitingResult(
    val configurableReader: ConfigurableReader,
    val readerResult: ReaderResult.MustGoOnline,
    val readerInfo: ReaderInfo,
    val readConfig: ReadConfig
)
