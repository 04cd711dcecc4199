/*
 * Returns true when at least one of two reader statuses is non-null, and false only when both are
 * null.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.reader.reader.ReaderStatus

internal object ReaderStatusPairPredicate: (ReaderStatus?, ReaderStatus?) -> Boolean {
    override fun invoke(status: ReaderStatus?, otherStatus: ReaderStatus?): Boolean {
        return status != null || otherStatus != null
    }
}
