/*
 * Models the three kinds of gateway transaction as a sealed hierarchy sharing total, merchant,
 * establishment and identifier fields. Sale also carries a payment plan, while Refund and Cancel
 * carry a parent reference number. Each subclass only forwards the shared values to the base
 * constructor. Because the set of kinds is closed, TransactionProcessorFactory can switch over
 * them exhaustively.
 */
package com.ixvaza.payments.transaction.core.processor.gateway

import com.ixvaza.cps.model.model.AccountType
import com.ixvaza.payments.transaction.model.AdditionalCardData
import com.ixvaza.payments.transaction.model.gateway.GwEstablishment
import com.ixvaza.payments.transaction.model.gateway.GwMerchant
import com.ixvaza.payments.transaction.model.gateway.GwPaymentPlan
import com.ixvaza.payments.transaction.model.transaction.TransactionTotal

/**
 * fallbackEnabled defaults to false and externalData to null. accountType is nullable but has no
 * default, so every caller must supply it, even as null.
 */
sealed class GatewayTransactionData(
    val transactionTotal: TransactionTotal,
    val merchant: GwMerchant,
    val establishment: GwEstablishment,
    val ticketNumber: String,
    val terminalId: String,
    val refNumber: String,
    val additionalCardData: AdditionalCardData,
    val fallbackEnabled: Boolean = false,
    val externalData: String? = null,
    val accountType: AccountType?,
    val applicationKey: String
) {
    /**
     * paymentPlan comes after the defaulted fallbackEnabled, so a positional call must pass
     * fallbackEnabled explicitly to reach it, while named arguments avoid this.
     */
    class Sale(
        transactionTotal: TransactionTotal,
        merchant: GwMerchant,
        establishment: GwEstablishment,
        ticketNumber: String,
        terminalId: String,
        refNumber: String,
        additionalCardData: AdditionalCardData,
        fallbackEnabled: Boolean = false,
        val paymentPlan: GwPaymentPlan,
        externalData: String? = null,
        accountType: AccountType?,
        applicationKey: String
    ) : GatewayTransactionData(
        transactionTotal,
        merchant,
        establishment,
        ticketNumber,
        terminalId,
        refNumber,
        additionalCardData,
        fallbackEnabled,
        externalData,
        accountType,
        applicationKey
    )

    /**
     * Refund and Cancel have identical constructors and differ only by type, which decides the
     * processor and service the factory pairs them with.
     */
    class Refund(
        transactionTotal: TransactionTotal,
        merchant: GwMerchant,
        establishment: GwEstablishment,
        ticketNumber: String,
        terminalId: String,
        refNumber: String,
        additionalCardData: AdditionalCardData,
        fallbackEnabled: Boolean = false,
        val parentRefNumber: String,
        externalData: String? = null,
        accountType: AccountType?,
        applicationKey: String
    ) : GatewayTransactionData(
        transactionTotal,
        merchant,
        establishment,
        ticketNumber,
        terminalId,
        refNumber,
        additionalCardData,
        fallbackEnabled,
        externalData,
        accountType,
        applicationKey
    )

    /**
     * As in Refund, parentRefNumber is declared on the subclass rather than the base, so only
     * Refund and Cancel expose it and Sale does not.
     */
    class Cancel(
        transactionTotal: TransactionTotal,
        merchant: GwMerchant,
        establishment: GwEstablishment,
        ticketNumber: String,
        terminalId: String,
        refNumber: String,
        additionalCardData: AdditionalCardData,
        fallbackEnabled: Boolean = false,
        val parentRefNumber: String,
        externalData: String? = null,
        accountType: AccountType?,
        applicationKey: String
    ) : GatewayTransactionData(
        transactionTotal,
        merchant,
        establishment,
        ticketNumber,
        terminalId,
        refNumber,
        additionalCardData,
        fallbackEnabled,
        externalData,
        accountType,
        applicationKey
    )
}
