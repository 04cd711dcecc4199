/*
 * Builds a gateway sale request from the sale transaction data and the card read, and sends the
 * sale, its confirmation and any reversal through GatewaySaleService. createdMethodObject
 * assembles the GwSale. makeApiCall sends it and wraps the response together with a synthetic
 * server TLV response for the reader. The other overrides adapt the service results to the types
 * GatewayTransactionProcessor expects. Sale and confirmation errors are mapped into processor or
 * acknowledgement errors, while reversal errors are returned as raw ServiceError.
 */
package com.ixvaza.payments.transaction.core.processor.gateway

import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.services.core.resource.ServiceError
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.cps.utils.operations.mapValueWhenError
import com.ixvaza.cps.utils.operations.mapValueWhenSuccess
import com.ixvaza.others.dates.toStringZZFormat
import com.ixvaza.payments.transaction.core.service.GatewaySaleService
import com.ixvaza.payments.transaction.core.transaction.operation.TransactionProcessorResult
import com.ixvaza.payments.transaction.model.TransactionAckError
import com.ixvaza.payments.transaction.model.TransactionProcessorError
import com.ixvaza.payments.transaction.model.gateway.GwAmount
import com.ixvaza.payments.transaction.model.gateway.GwBillingInfo
import com.ixvaza.payments.transaction.model.gateway.GwConfirmation
import com.ixvaza.payments.transaction.model.gateway.GwReversal
import com.ixvaza.payments.transaction.model.gateway.GwReversalResponse
import com.ixvaza.payments.transaction.model.gateway.GwSale
import com.ixvaza.payments.transaction.model.gateway.GwSaleResponse
import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.cps.model.model.transaction.online.ReaderResponse
import com.ixvaza.cps.model.model.transaction.online.ServerTlvResponse
import java.util.TimeZone

class GatewayTransactionProcessorSale(
	private val saleService: GatewaySaleService,
	private val transactionData: GatewayTransactionData.Sale,
	private val timeZone: TimeZone
) : GatewayTransactionProcessor<GwSale, GwSaleResponse>(transactionData, timeZone) {

	/**
	 * Read once at construction and returned unchanged by getPaymentPlan.
	 */
	private val paymentPlan = transactionData.paymentPlan

	override fun createdMethodObject(
		device: Device,
		readerInfo: ReaderInfo,
		transactionCard: TransactionCard
	): GwSale {
		val transactionTotal = transactionData.transactionTotal
		// Amounts come from the net total, with the currency given by its alphabetic ISO code. The
		// tip becomes a one-element list only when present; otherwise the tip slot is null.
		val billingInfo = GwBillingInfo(
			transactionTotal.net.currency.isoCode.alphabetic,
			transactionTotal.net.moneyAmount,
			transactionTotal.taxes,
			transactionData.ticketNumber,
			transactionTotal.tip?.let { listOf(GwAmount.Tip(it.moneyAmount)) }
		)

		// Arguments are positional, so their order must match GwSale's constructor. The time zone
		// is sent as text produced by toStringZZFormat.
		return GwSale(
			applicationKey,
			billingInfo,
			buildContext(readerInfo, transactionCard),
			currentDateTime,
			merchant,
			buildPaymentMethod(transactionCard),
			transactionData.refNumber,
			transactionData.terminalId,
			timeZone.toStringZZFormat(),
			transactionData.externalData
		)
	}

	override fun getPaymentPlan() = paymentPlan

	override fun sendConfirmation(
		confirmation: GwConfirmation
	): LiveData<Operation<TransactionAckError, Unit>> = saleService
		.confirm(confirmation)
		.mapValueWhenError {
			// This match lists exactly the two ServiceError subtypes. NotInitialized yields an
			// empty message, and Other joins details and message with a space. On success, the
			// service value is dropped and replaced with Unit.
			when (it) {
				is ServiceError.NotInitialized -> TransactionAckError("")
				is ServiceError.Other -> TransactionAckError("${it.details} ${it.message}")
			}
		}
		.mapValueWhenSuccess { }

	/**
	 * Service errors are not mapped here, unlike in the other two calls.
	 */
	override fun requestReversal(confirmation: GwReversal): LiveData<Operation<ServiceError, GwReversalResponse>> {
		return saleService.reverse(confirmation)
	}

	override fun makeApiCall(method: GwSale): LiveData<Operation<TransactionProcessorError, TransactionProcessorResult<GwSaleResponse>>> =
		saleService.process(method).mapValueWhenError { it.toProcessorError() }.mapValueWhenSuccess {
			// A null tlvs value becomes an empty string. The raw GwSaleResponse is kept as the
			// result's second value for later conversion.
			TransactionProcessorResult(
				ReaderResponse(
					ServerTlvResponse(
						it.tlvs ?: "",
						// Tag 8A (authorization response code) with value "00"
						"8A023030"
					),
					true
				), it
			)

		}
}
