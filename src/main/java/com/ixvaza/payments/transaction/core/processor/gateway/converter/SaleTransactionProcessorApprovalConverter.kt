/*
 * Converts an approved gateway sale response into the Sale variant of the approved transaction
 * state. The card, confirmation and transaction data are passed straight through, and the
 * authorization code is wrapped as PaymentResponseData.
 */
package com.ixvaza.payments.transaction.core.processor.gateway.converter

import com.ixvaza.payments.transaction.model.TransactionData
import com.ixvaza.payments.transaction.model.gateway.GwSaleResponse
import com.ixvaza.payments.transaction.model.transaction.PaymentResponseData
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionConfirmation
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState
import com.ixvaza.reader.model.card.TransactionCard

class SaleTransactionProcessorApprovalConverter : TransactionProcessorApprovalConverter<GwSaleResponse, CardTransactionConfirmation.Sale> {

    /**
     * Only authorizationCode is taken from GwSaleResponse.
     */
    override fun convertToTransactionResult(
        approvedTxData: GwSaleResponse,
        transactionCard: TransactionCard,
        confirmation: CardTransactionConfirmation.Sale,
        txData: TransactionData
    ): CardTransactionState.TransactionApproved = CardTransactionState.TransactionApproved.Sale(
        transactionCard,
        confirmation,
        PaymentResponseData(approvedTxData.authorizationCode),
        txData
    )
}
