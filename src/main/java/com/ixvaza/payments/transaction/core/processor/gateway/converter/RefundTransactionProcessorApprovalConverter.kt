/*
 * Maps an approved gateway refund response into the Refund variant of the approved transaction
 * state. The card, confirmation and transaction data pass through as given, and the response
 * contributes only its authorization code.
 */
package com.ixvaza.payments.transaction.core.processor.gateway.converter

import com.ixvaza.payments.transaction.model.TransactionData
import com.ixvaza.payments.transaction.model.gateway.GwRefundResponse
import com.ixvaza.payments.transaction.model.transaction.RefundResponseData
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionConfirmation
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState
import com.ixvaza.reader.model.card.TransactionCard

class RefundTransactionProcessorApprovalConverter : TransactionProcessorApprovalConverter<GwRefundResponse, CardTransactionConfirmation.Refund> {

    /**
     * The authorization code is wrapped in RefundResponseData. Every other response field is
     * ignored.
     */
    override fun convertToTransactionResult(
        approvedTxData: GwRefundResponse,
        transactionCard: TransactionCard,
        confirmation: CardTransactionConfirmation.Refund,
        txData: TransactionData
    ): CardTransactionState.TransactionApproved  = CardTransactionState.TransactionApproved.Refund(
            transactionCard,
            confirmation,
            RefundResponseData(approvedTxData.authorizationCode),
            txData
          )
}
