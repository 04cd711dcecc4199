/*
 * Forwards the first non-null of two reader statuses into the given MediatorLiveData each time it
 * is invoked, giving the first argument precedence over the second.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import androidx.lifecycle.MediatorLiveData
import com.ixvaza.reader.reader.ReaderStatus

internal class ReaderStatusForwarder(private val data: MediatorLiveData<ReaderStatus>) : (ReaderStatus?, ReaderStatus?) -> Unit {

    private fun forwardFirstNonNullStatus(
        status: ReaderStatus?,
        otherStatus: ReaderStatus?
    ) {
        // With (null, B) the value becomes B; with (A, B) it becomes A; with (null, null) nothing
        // is set and the previous value stays.
        if (status != null) {
            data.value = status
        } else if (otherStatus != null) {
            data.value = otherStatus
        }
    }

    override fun invoke(status: ReaderStatus?, otherStatus: ReaderStatus?) {
        forwardFirstNonNullStatus(status, otherStatus)
    }
}
