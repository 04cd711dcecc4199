/*
 * Wraps a single transaction type in its own data class.
 */
package com.ixvaza.payments.transaction.model

import com.ixvaza.cps.model.model.transaction.TransactionType

data class TransactionData(
    val type: TransactionType
)
