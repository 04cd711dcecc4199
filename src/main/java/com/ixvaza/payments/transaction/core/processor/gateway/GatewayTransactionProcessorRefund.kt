/*
 * Builds a gateway refund request and sends it through GatewayRefundService, supplying the
 * refund-specific pieces that GatewayTransactionProcessor leaves open. createdMethodObject fills a
 * GwRefund from GatewayTransactionData.Refund and inherited helpers. makeApiCall submits it, and
 * sendConfirmation and requestReversal forward to the service's confirm and reverse. The flow
 * matches the cancel processor; only the service and the request and response types differ.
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
import com.ixvaza.payments.transaction.core.service.GatewayRefundService
import com.ixvaza.payments.transaction.core.transaction.operation.TransactionProcessorResult
import com.ixvaza.payments.transaction.model.TransactionAckError
import com.ixvaza.payments.transaction.model.TransactionProcessorError
import com.ixvaza.payments.transaction.model.gateway.GwBillingInfo
import com.ixvaza.payments.transaction.model.gateway.GwConfirmation
import com.ixvaza.payments.transaction.model.gateway.GwRefund
import com.ixvaza.payments.transaction.model.gateway.GwRefundResponse
import com.ixvaza.payments.transaction.model.gateway.GwReversal
import com.ixvaza.payments.transaction.model.gateway.GwReversalResponse
import com.ixvaza.reader.model.card.TransactionCard
import java.util.TimeZone

/**
 * The refund data and the time zone are shared with the base class through its constructor, and
 * this class also keeps them for building each GwRefund.
 */
class GatewayTransactionProcessorRefund(
    private val refundService: GatewayRefundService,
    private val transactionData: GatewayTransactionData.Refund,
    private val timeZone: TimeZone
) : GatewayTransactionProcessor<GwRefund, GwRefundResponse>(transactionData, timeZone) {

    /**
     * Only a failed confirmation carries information; a successful reply is reduced to Unit.
     */
    override fun sendConfirmation(confirmation: GwConfirmation): LiveData<Operation<TransactionAckError, Unit>> =
        refundService.confirm(confirmation).mapValueWhenError {
            // ServiceError.Other yields details and message separated by a space, for example
            // "declined bad code". NotInitialized yields an empty message. The when has no else
            // branch, so it handles only these two cases.
            when (it) {
                is ServiceError.Other -> TransactionAckError(it.details + " " + it.message)
                is ServiceError.NotInitialized -> TransactionAckError("")
            }
        }.mapValueWhenSuccess {}

    /**
     * A successful GwRefundResponse stays attached to the result alongside the reader response, so
     * later steps can read both.
     */
    override fun makeApiCall(method: GwRefund): LiveData<Operation<TransactionProcessorError, TransactionProcessorResult<GwRefundResponse>>> =
        refundService.process(method).mapValueWhenError {
            // The conversion to TransactionProcessorError happens before the success mapping, so
            // the success lambda only ever receives a GwRefundResponse.
            it.toProcessorError()
        }.mapValueWhenSuccess {
            // Tag 8A (authorization response code) set to "00"
            TransactionProcessorResult(
                ReaderResponse(ServerTlvResponse(it.tlvs.orEmpty(), "8A023030"), true),
                it
            )
        }

    /**
     * The refund is billed on the net amount with taxes listed separately. parentRefNumber points
     * the gateway at the transaction being refunded, while refNumber
     * identifies this refund.
     */
    override fun createdMethodObject(
        device: Device,
        readerInfo: ReaderInfo,
        transactionCard: TransactionCard
    ): GwRefund {
        // Net, currency and taxes below are all taken from this one transactionTotal value.
        val transactionTotal = transactionData.transactionTotal
        // currentDateTime is read here, so the request's date reflects when the refund object was
        // built.
        return GwRefund(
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
     * Reversal errors are not converted and reach the caller as ServiceError.
     */
    override fun requestReversal(confirmation: GwReversal): LiveData<Operation<ServiceError, GwReversalResponse>> =
        refundService.reverse(confirmation)
}
