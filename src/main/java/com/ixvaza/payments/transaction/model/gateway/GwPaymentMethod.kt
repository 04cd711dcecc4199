/*
 * The card, how it was read, and an optional installment plan and account type.
 */
package com.ixvaza.payments.transaction.model.gateway

import com.ixvaza.cps.model.model.AccountType

data class GwPaymentMethod(
    val cardInfo: GwCardInfo,
    val entryMode: GwEntryMode,
    val paymentPlan: GwPaymentPlan?,
    val accountType: AccountType?
)
