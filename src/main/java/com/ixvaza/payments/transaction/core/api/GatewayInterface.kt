/*
 * Declares the Retrofit gateway calls for sales, annulments, refunds and reversals, plus their
 * confirmations and a deferred-error lookup. Each call is a suspend function that returns a
 * NetworkResponse carrying either a typed error or a typed body. Sale, annulment and refund
 * requests report failures as GwProcessError. Reversal, the confirm calls and the lookup report
 * failures as RemoteError. Every path is relative to the Retrofit base URL and is built from
 * constants in the nested Resource object.
 */
package com.ixvaza.payments.transaction.core.api

import com.ixvaza.cps.apiclient.responseAdapter.NetworkResponse
import com.ixvaza.cps.model.model.errors.RemoteError
import com.ixvaza.payments.transaction.model.gateway.GwCancel
import com.ixvaza.payments.transaction.model.gateway.GwCancelResponse
import com.ixvaza.payments.transaction.model.gateway.GwConfirmation
import com.ixvaza.payments.transaction.model.gateway.GwDeferredError
import com.ixvaza.payments.transaction.model.gateway.GwProcessError
import com.ixvaza.payments.transaction.model.gateway.GwRefund
import com.ixvaza.payments.transaction.model.gateway.GwRefundResponse
import com.ixvaza.payments.transaction.model.gateway.GwReversal
import com.ixvaza.payments.transaction.model.gateway.GwReversalResponse
import com.ixvaza.payments.transaction.model.gateway.GwSale
import com.ixvaza.payments.transaction.model.gateway.GwSaleResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

internal interface GatewayInterface {

    @POST(Companion.Resource.V1.SALE)
    suspend fun makeSale(@Body sale: GwSale): NetworkResponse<GwProcessError, GwSaleResponse>

    /**
     * A Unit body means a successful confirmation carries no payload, so only the error side holds
     * data.
     */
    @POST(Companion.Resource.V1.Sale.CONFIRM)
    suspend fun confirmSale(@Body confirmation: GwConfirmation): NetworkResponse<RemoteError, Unit>

    @POST(Companion.Resource.V1.CANCEL)
    suspend fun makeCancel(@Body sale: GwCancel): NetworkResponse<GwProcessError, GwCancelResponse>

    @POST(Companion.Resource.V1.Cancel.CONFIRM)
    suspend fun confirmCancel(@Body confirmation: GwConfirmation): NetworkResponse<RemoteError, Unit>

    @POST(Companion.Resource.V1.REFUND)
    suspend fun makeRefund(@Body sale: GwRefund): NetworkResponse<GwProcessError, GwRefundResponse>

    /**
     * This is the only request call whose error side is RemoteError rather than GwProcessError, so
     * callers must handle it differently.
     */
    @POST(Companion.Resource.V1.REVERSAL)
    suspend fun makeReversal(@Body sale: GwReversal): NetworkResponse<RemoteError, GwReversalResponse>

    @POST(Companion.Resource.V1.Refund.CONFIRM)
    suspend fun confirmRefund(@Body confirmation: GwConfirmation): NetworkResponse<RemoteError, Unit>

    /**
     * With encoded = true, Retrofit inserts linkUrl unchanged, so slashes in it stay as path
     * segments; for example "errors/42" resolves to "v1/errors/42".
     */
    @GET("v1/{linkUrl}")
    suspend fun getLinkErrorData(
        @Path(value = "linkUrl", encoded = true) linkUrl: String
    ): NetworkResponse<RemoteError, GwDeferredError>

    /**
     * Annotation arguments must be compile-time constants, so the paths are const vals nested by
     * version and operation.
     */
    companion object {
        object Resource {
            object V1 {

                const val SALE = "v1/sales"
                const val CANCEL = "v1/annulments"
                const val REFUND = "v1/refunds"
                const val REVERSAL = "v1/reversals"

                object Sale {
                    const val CONFIRM = "v1/sales/confirm"
                }

                object Cancel {
                    const val CONFIRM = "v1/annulments/confirm"
                }

                object Refund {
                    const val CONFIRM = "v1/refunds/confirm"
                }
            }
        }
    }
}
