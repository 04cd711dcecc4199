/*
 * Picks the gateway processor that matches the kind of transaction data. It hands that processor
 * the matching service, the data and the time zone.
 */
package com.ixvaza.payments.transaction.core.processor

import com.ixvaza.payments.transaction.core.processor.gateway.GatewayTransactionData
import com.ixvaza.payments.transaction.core.processor.gateway.GatewayTransactionProcessorCancel
import com.ixvaza.payments.transaction.core.processor.gateway.GatewayTransactionProcessorRefund
import com.ixvaza.payments.transaction.core.processor.gateway.GatewayTransactionProcessorSale
import com.ixvaza.payments.transaction.core.service.GatewayCancelService
import com.ixvaza.payments.transaction.core.service.GatewayRefundService
import com.ixvaza.payments.transaction.core.service.GatewaySaleService
import java.util.TimeZone

/**
 * Holds one service per transaction kind, and each processor created here receives only the
 * service matching its data type.
 */
class TransactionProcessorFactory(
    private val mSaleService: GatewaySaleService,
    private val mRefundService: GatewayRefundService,
    private val mCancelService: GatewayCancelService
) {
    /**
     * The star-projected return type hides the result payload type from callers. For example, a
     * Sale input yields a GatewayTransactionProcessorSale.
     */
    fun create(gwTransactionData: GatewayTransactionData, timeZone: TimeZone): TransactionProcessor<*> {
        // This when is an expression over a sealed class, so it needs no else branch, and a new
        // subclass fails compilation here until it gets a branch.
        return when (gwTransactionData) {
            is GatewayTransactionData.Sale -> GatewayTransactionProcessorSale(mSaleService, gwTransactionData, timeZone)
            is GatewayTransactionData.Refund -> GatewayTransactionProcessorRefund(
                mRefundService,
                gwTransactionData,
                timeZone
            )

            is GatewayTransactionData.Cancel -> GatewayTransactionProcessorCancel(
                mCancelService,
                gwTransactionData,
                timeZone
            )
        }
    }
}
