/*
 * Pairs a reader error with the reader, its info and the read config in use, as
 * StartWaitingCardStep builds it when card waiting or EMV app selection fails.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.waitCard

import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.payments.transaction.model.transaction.card.ReadConfig
import com.ixvaza.reader.model.operation.ReaderError

data class StartWaitingCardStepError(val readerError: ReaderError, val configurableReader: ConfigurableReader, val readerInfo: ReaderInfo, val readConfig: ReadConfig)
