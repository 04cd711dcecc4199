/*
 * Holds an error message, which may be null, as its only value.
 */
package com.ixvaza.payments.transaction.model

data class TransactionAckError(
    val message: String?
)
