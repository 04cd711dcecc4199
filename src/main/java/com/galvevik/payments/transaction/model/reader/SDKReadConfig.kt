/*
 * Settings for one card read: timeout, accepted read modes, required insertion state (not inserted
 * by default), transaction totals and card BINs that force a PIN (none by default).
 */
package com.galvevik.payments.transaction.model.reader

import com.galvevik.payments.transaction.model.SDKBin
import com.galvevik.payments.transaction.model.SDKTransactionTotals

data class SDKReadConfig(
    val timeoutInMillis: Long,
    val readModes: Set<SDKCardReadMode>,
    val cardInsertionStatus: SDKCardInsertionStatus = SDKCardInsertionStatus.NotInserted,
    val transactionTotals: SDKTransactionTotals,
    val binListToForcePin: List<SDKBin> = emptyList()
)
