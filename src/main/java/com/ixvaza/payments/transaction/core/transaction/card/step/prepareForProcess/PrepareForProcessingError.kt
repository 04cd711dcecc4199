package com.ixvaza.payments.transaction.core.transaction.card.step.prepareForProcess

import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.reader.model.operation.ReaderError

/**
 * The reader's error, with the reader it happened on so preparation can be retried there.
 */
data class PrepareForProcessingError(val readerError: ReaderError, val configurableReader: ConfigurableReader)
