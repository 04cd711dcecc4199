/*
 * Pairs the reader error that ended the read-mode step with the reader it came from.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.requireReadMode

import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.reader.model.operation.ReaderError

data class RequireReadModeStepError(val readerError: ReaderError, val configurableReader: ConfigurableReader)
