/*
 * Lets a caller watch a reader configuration through two LiveData streams, its state and the
 * reader status, and stop it with abort, which may throw CannotAbortException.
 */
package com.ixvaza.payments.transaction.transaction.reader.configuration

import androidx.lifecycle.LiveData
import com.ixvaza.payments.transaction.model.exception.CannotAbortException
import com.ixvaza.reader.reader.ReaderStatus

interface ReaderConfiguratorIntent {

    val readerConfiguratorState: LiveData<ReaderConfiguratorState>

    val readerStatus: LiveData<ReaderStatus>

    @Throws(CannotAbortException::class)
    fun abort()
}
