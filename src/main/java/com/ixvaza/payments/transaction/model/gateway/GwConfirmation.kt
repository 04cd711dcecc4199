/*
 * Pairs an application key with a reference number; both are required.
 */
package com.ixvaza.payments.transaction.model.gateway

data class GwConfirmation(
    val applicationKey: String,
    val refNumber: String
)
