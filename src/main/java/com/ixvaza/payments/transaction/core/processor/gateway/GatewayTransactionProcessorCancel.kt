/*
 * Builds a gateway cancel request for a card transaction and sends it through
 * GatewayCancelService, filling the cancel-specific hooks of GatewayTransactionProcessor.
 * createdMethodObject combines the injected GatewayTransactionData.Cancel with values inherited
 * from the base (applicationKey, merchant, currentDateTime, buildContext, buildPaymentMethod) to
 * make a GwCancel. makeApiCall hands that object to the service, and sendConfirmation and
 * requestReversal forward to the same service's confirm and reverse. Service errors are turned
 * into the processor's own error types, except on the reversal path.
 */
package com.ixvaza.payments.transaction.core.processor.gateway

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.online.ReaderResponse
import com.ixvaza.cps.model.model.transaction.online.ServerTlvResponse
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.services.core.resource.ServiceError
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.mapValueWhenError
import com.ixvaza.cps.utils.operations.mapValueWhenSuccess
import com.ixvaza.others.dates.toStringZZFormat
import com.ixvaza.payments.transaction.core.service.GatewayCancelService
import com.ixvaza.payments.transaction.core.transaction.operation.TransactionProcessorResult
import com.ixvaza.payments.transaction.model.TransactionAckError
import com.ixvaza.payments.transaction.model.TransactionProcessorError
import com.ixvaza.payments.transaction.model.gateway.GwBillingInfo
import com.ixvaza.payments.transaction.model.gateway.GwCancel
import com.ixvaza.payments.transaction.model.gateway.GwCancelResponse
import com.ixvaza.payments.transaction.model.gateway.GwConfirmation
import com.ixvaza.payments.transaction.model.gateway.GwReversal
import com.ixvaza.payments.transaction.model.gateway.GwReversalResponse
import com.ixvaza.reader.model.card.TransactionCard
import java.util.TimeZone

/**
 * timeZone goes both to the base class and into each request, where it is formatted by
 * toStringZZFormat.
 */
class GatewayTransactionProcessorCancel(
    private val cancelService: GatewayCancelService,
    private val transactionData: GatewayTransactionData.Cancel,
    private val timeZone: TimeZone
) : GatewayTransactionProcessor<GwCancel, GwCancelResponse>(transactionData, timeZone) {

    /**
     * On success the gateway's TLV list is wrapped for the reader together with the fixed response
     * code. A null tlvs list becomes an empty list, so only that code is sent.
     */
    override fun makeApiCall(method: GwCancel): LiveData<Operation<TransactionProcessorError, TransactionProcessorResult<GwCancelResponse>>> =
        cancelService.process(method).mapValueWhenError {
            // Service failures become TransactionProcessorError here, so callers never see a raw
            // ServiceError from the cancel call.
            it.toProcessorError()
        }.mapValueWhenSuccess {
            // Tag 8A (authorization response code) set to "00"
            TransactionProcessorResult(
                ReaderResponse(ServerTlvResponse(it.tlvs.orEmpty(), "8A023030"), true),
                it
            )
        }

    /**
     * The confirmation response body is thrown away: success maps to Unit, and only failures carry
     * data.
     */
    override fun sendConfirmation(confirmation: GwConfirmation): LiveData<Operation<TransactionAckError, Unit>> =
        cancelService.confirm(confirmation).mapValueWhenError {
            // The when covers exactly ServiceError.Other and ServiceError.NotInitialized. Other
            // joins details and message with one space, so "timeout" and "no reply" become
            // "timeout no reply". NotInitialized gives an empty message.
            when (it) {
                is ServiceError.Other -> TransactionAckError(it.details + " " + it.message)
                is ServiceError.NotInitialized -> TransactionAckError("")
            }
        }.mapValueWhenSuccess {}

    /**
     * The billing amount and currency come from the net total, and taxes are sent separately.
     * parentRefNumber carries the parent transaction's reference, which links this cancel to the
     * operation it undoes.
     */
    override fun createdMethodObject(device: Device, readerInfo: ReaderInfo, transactionCard: TransactionCard): GwCancel {
        // The total is read once, so net amount, currency and taxes all come from the same
        // snapshot.
        val transactionTotal = transactionData.transactionTotal
        // date is currentDateTime, read at the moment the object is built, not when the call is
        // later sent.
        return GwCancel(
            applicationKey = applicationKey,
            billingInfo = GwBillingInfo(
                currencyCode = transactionTotal.net.currency.isoCode.alphabetic,
                net = transactionTotal.net.moneyAmount,
                taxes = transactionTotal.taxes,
                ticketNumber = transactionData.ticketNumber
            ),
            context = buildContext(readerInfo, transactionCard),
            date = currentDateTime,
            merchant = merchant,
            parentRefNumber = transactionData.parentRefNumber,
            paymentMethod = buildPaymentMethod(transactionCard),
            refNumber = transactionData.refNumber,
            terminalId = transactionData.terminalId,
            timeZone = timeZone.toStringZZFormat(),
            externalData = transactionData.externalData
        )
    }

    /**
     * Unlike the other calls, the reversal result is passed through unchanged, so callers get
     * ServiceError rather than a mapped error type.
     */
    override fun requestReversal(confirmation: GwReversal): LiveData<Operation<ServiceError, GwReversalResponse>> =
        cancelService.reverse(confirmation)
}
