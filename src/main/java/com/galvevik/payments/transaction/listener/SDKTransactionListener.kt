/*
 * Callback contract through which the SDK reports changes in transaction state and card reader
 * state.
 */
package com.galvevik.payments.transaction.listener

import com.galvevik.payments.transaction.model.SDKTransactionState
import com.galvevik.payments.transaction.model.reader.SDKReaderState

interface SDKTransactionListener {

    fun onTransactionStateChanged(state: SDKTransactionState)

    fun onReaderStateChanged(state: SDKReaderState)
}
