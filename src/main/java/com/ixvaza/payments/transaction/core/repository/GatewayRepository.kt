/*
 * Declares the suspending gateway operations: sale, cancel, refund and reversal requests, and
 * confirmation calls for sales, cancels and refunds. Each operation returns a RepositoryResponse
 * that holds either a result or an error.
 */
package com.ixvaza.payments.transaction.core.repository

import com.ixvaza.cps.model.model.errors.RemoteError
import com.ixvaza.cps.repository.core.RepositoryResponse
import com.ixvaza.payments.transaction.model.gateway.GwCancel
import com.ixvaza.payments.transaction.model.gateway.GwCancelResponse
import com.ixvaza.payments.transaction.model.gateway.GwConfirmation
import com.ixvaza.payments.transaction.model.gateway.GwRefund
import com.ixvaza.payments.transaction.model.gateway.GwRefundResponse
import com.ixvaza.payments.transaction.model.gateway.GwReversal
import com.ixvaza.payments.transaction.model.gateway.GwReversalResponse
import com.ixvaza.payments.transaction.model.gateway.GwSale
import com.ixvaza.payments.transaction.model.gateway.GwSaleResponse
import com.ixvaza.payments.transaction.model.gateway.ProcessError

interface GatewayRepository {

    /**
     * Sale, cancel and refund report failures as some ProcessError subtype, which the out
     * projection allows, so callers can branch on the kind of failure.
     */
    suspend fun makeSale(sale: GwSale): RepositoryResponse<out ProcessError, GwSaleResponse>

    suspend fun makeCancel(cancel: GwCancel): RepositoryResponse<out ProcessError, GwCancelResponse>

    suspend fun makeRefund(refund: GwRefund): RepositoryResponse<out ProcessError, GwRefundResponse>

    /**
     * Reversal and the three confirmations use the generic RemoteError instead of a ProcessError.
     */
    suspend fun makeReversal(reversal: GwReversal): RepositoryResponse<RemoteError, GwReversalResponse>


    /**
     * A confirmation carries no data on success, only Unit.
     */
    suspend fun confirmSale(confirmation: GwConfirmation): RepositoryResponse<RemoteError, Unit>

    suspend fun confirmCancel(confirmation: GwConfirmation): RepositoryResponse<RemoteError, Unit>

    suspend fun confirmRefund(confirmation: GwConfirmation): RepositoryResponse<RemoteError, Unit>
}
