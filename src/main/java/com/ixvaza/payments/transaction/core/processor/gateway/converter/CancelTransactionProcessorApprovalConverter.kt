/*
 * Turns an approved gateway cancel response into the Cancel variant of the approved transaction
 * state. It carries over the card, confirmation and transaction data unchanged and keeps only the
 * authorization code from the response.
 */
package com.ixvaza.payments.transaction.core.processor.gateway.converter

import com.ixvaza.payments.transaction.model.TransactionData
import com.ixvaza.payments.transaction.model.gateway.GwCancelResponse
import com.ixvaza.payments.transaction.model.transaction.CancelResponseData
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionConfirmation
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState
import com.ixvaza.reader.model.card.TransactionCard

class CancelTransactionProcessorApprovalConverter : TransactionProcessorApprovalConverter<GwCancelResponse, CardTransactionConfirmation.Cancel> {

    /**
     * No other field of GwCancelResponse is read. The return type is the general
     * TransactionApproved, as the interface declares.
     */
    override fun convertToTransactionResult(
        approvedTxData: GwCancelResponse,
        transactionCard: TransactionCard,
        confirmation: CardTransactionConfirmation.Cancel,
        txData: TransactionData
    ): CardTransactionState.TransactionApproved  =
        CardTransactionState.TransactionApproved.Cancel(
            transactionCard,
            confirmation,
            CancelResponseData(approvedTxData.authorizationCode),
            txData
        )
}
