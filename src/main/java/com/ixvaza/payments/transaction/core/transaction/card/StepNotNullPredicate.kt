/*
 * Predicate that passes whenever a transaction step is present.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.payments.transaction.core.transaction.card.step.TransactionStep
import com.ixvaza.reader.reader.Reader

internal object StepNotNullPredicate: (TransactionStep?, Reader?) -> Boolean {
    /**
     * readerConfig is never checked, so (step, null) gives true and (null, reader) gives false.
     */
    override fun invoke(step: TransactionStep?, readerConfig: Reader?) = step != null
}
