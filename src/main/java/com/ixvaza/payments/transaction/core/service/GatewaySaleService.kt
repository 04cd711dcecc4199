/*
 * Runs the gateway side of a sale on the injected coroutine scope. process classifies failures as
 * ProcessError through processOperation, so auth and connection failures stay distinct. confirm
 * and reverse go through serviceOperation, which folds every failure into a generic ServiceError.
 * The three calls are independent, and nothing here orders them.
 */
package com.ixvaza.payments.transaction.core.service

import androidx.lifecycle.LiveData
import com.ixvaza.cps.services.core.resource.ServiceError
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.payments.transaction.core.repository.GatewayRepository
import com.ixvaza.payments.transaction.model.gateway.GwConfirmation
import com.ixvaza.payments.transaction.model.gateway.GwSale
import com.ixvaza.payments.transaction.model.gateway.GwSaleResponse
import com.ixvaza.payments.transaction.model.gateway.GwReversal
import com.ixvaza.payments.transaction.model.gateway.GwReversalResponse
import com.ixvaza.payments.transaction.model.gateway.ProcessError
import kotlinx.coroutines.CoroutineScope

/**
 * The gateway calls of a sale, each as a LiveData that starts at Loading.
 */
class GatewaySaleService(
    private val gatewayRepository: GatewayRepository,
    private val coroutineScope: CoroutineScope
) {
    /**
     * The LiveData comes back before the request finishes; observe it for the outcome.
     */
    fun process(sale: GwSale): LiveData<Operation<ProcessError, GwSaleResponse>> =
        coroutineScope.processOperation { gatewayRepository.makeSale(sale) }

    fun confirm(confirmation: GwConfirmation): LiveData<Operation<ServiceError, Unit>> =
        coroutineScope.serviceOperation { gatewayRepository.confirmSale(confirmation) }

    /**
     * Uses the repository's shared makeReversal, the same request the refund and cancel services
     * send.
     */
    fun reverse(reversal: GwReversal): LiveData<Operation<ServiceError, GwReversalResponse>> =
        coroutineScope.serviceOperation { gatewayRepository.makeReversal(reversal) }
}
