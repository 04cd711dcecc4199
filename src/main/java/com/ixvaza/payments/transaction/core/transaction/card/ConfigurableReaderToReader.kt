/*
 * Maps a configurable reader to its bare reader by returning the reader property and dropping the
 * configuration; one stateless singleton serves every caller.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.reader.reader.Reader

internal object ConfigurableReaderToReader : (ConfigurableReader) -> Reader {
    override fun invoke(configurableReader: ConfigurableReader): Reader {
        return configurableReader.reader
    }
}
