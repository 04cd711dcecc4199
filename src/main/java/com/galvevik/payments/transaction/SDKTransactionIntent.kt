/*
 * Exposes abort, which declares SDKCannotAbortException when aborting is not possible.
 */
package com.galvevik.payments.transaction

import com.galvevik.payments.transaction.model.exception.SDKCannotAbortException

interface SDKTransactionIntent {
    @Throws(SDKCannotAbortException::class)
    fun abort()
}
