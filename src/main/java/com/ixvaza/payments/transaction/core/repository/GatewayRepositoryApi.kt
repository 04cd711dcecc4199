/*
 * Implements GatewayRepository with the GatewayInterface client from the ServiceGenerator,
 * wrapping each call with toRepositoryResponse. Sale, cancel and refund results then pass through
 * mapProcessResponse, which sorts gateway errors into ProcessError kinds by HTTP status. For some
 * statuses it makes a second request, through resolveLinkError, to fetch linked error details.
 * Reversal and confirmation results are returned without this mapping.
 */
package com.ixvaza.payments.transaction.core.repository

import com.ixvaza.cps.apiclient.core.ServiceGenerator
import com.ixvaza.cps.model.model.errors.RemoteError
import com.ixvaza.cps.repository.core.RepositoryResponse
import com.ixvaza.cps.repository.core.network.toRepositoryResponse
import com.ixvaza.payments.transaction.core.api.GatewayInterface
import com.ixvaza.payments.transaction.model.gateway.GwCancel
import com.ixvaza.payments.transaction.model.gateway.GwCancelResponse
import com.ixvaza.payments.transaction.model.gateway.GwConfirmation
import com.ixvaza.payments.transaction.model.gateway.GwProcessError
import com.ixvaza.payments.transaction.model.gateway.GwRefund
import com.ixvaza.payments.transaction.model.gateway.GwRefundResponse
import com.ixvaza.payments.transaction.model.gateway.GwReversal
import com.ixvaza.payments.transaction.model.gateway.GwReversalResponse
import com.ixvaza.payments.transaction.model.gateway.GwSale
import com.ixvaza.payments.transaction.model.gateway.GwSaleResponse
import com.ixvaza.payments.transaction.model.gateway.ProcessError

class GatewayRepositoryApi(private val serviceGenerator: ServiceGenerator) : GatewayRepository {

    /**
     * Calls createService on every use, so each repository method asks the generator for its
     * client again.
     */
    private fun gatewayService(): GatewayInterface = serviceGenerator.createService(
        GatewayInterface::class.java
    )

    /**
     * Success is rebuilt with the same data only to change the error type. Errors keep their
     * RepositoryResponse form, and mapError replaces just the GwProcessError inside.
     */
    private suspend fun <T> mapProcessResponse(
        response: RepositoryResponse<GwProcessError, T>
    ): RepositoryResponse<out ProcessError, T> =
        when (response) {
            is RepositoryResponse.Success -> RepositoryResponse.Success(response.data)
            is RepositoryResponse.Error -> response.mapError { gwError ->
                val msg = "${gwError.code} ${gwError.message}"
                // msg joins code and message, so code "E42" and message "Card blocked" give "E42
                // Card blocked". A null code appears as the text "null", as string interpolation
                // does.
                when (gwError.statusCode) {
                    400 -> ProcessError.InvalidData(msg)
                    401 -> ProcessError.Unauthorized(msg)
                    in 402..499 -> {
                        // Other client errors may point to deferred error data to resolve
                        val link = gwError.link ?: return@mapError ProcessError.ServerError(msg)
                        resolveLinkError(link, gwError.code)
                            ?: ProcessError.ServerError(msg)
                    }
                    504 -> {
                        // The == true check treats a null code as no match, so such a 504 becomes
                        // ServerError. Both 504 branches pass only the message, not msg.
                        if (gwError.code?.contains("Y100") == true) {
                            ProcessError.UnableToGoOnline(gwError.message)
                        } else {
                            ProcessError.ServerError(gwError.message)
                        }
                    }
                    else -> ProcessError.ServerError(msg)
                }
            }
        }

    /**
     * On success, returns OnlineDenied with the linked tlvs, code and message plus the first
     * error's code. Each failure kind of the lookup becomes a ServerError built from that
     * failure's own details.
     */
    private suspend fun resolveLinkError(link: String, originalErrorCode: String?): ProcessError? {
        return when (val response = gatewayService().getLinkErrorData(link).toRepositoryResponse()) {
            is RepositoryResponse.Success -> ProcessError.OnlineDenied(
                response.data.tlvs,
                originalErrorCode,
                response.data.code,
                response.data.message,
            )
            is RepositoryResponse.Error.Request -> ProcessError.ServerError("${response.error.title} ${response.error.message}")
            is RepositoryResponse.Error.Authentication -> ProcessError.ServerError("Authentication Error")
            is RepositoryResponse.Error.Response -> ProcessError.ServerError(response.message)
            is RepositoryResponse.Error.IO -> ProcessError.ServerError(response.reason.toString())
        }
    }

    override suspend fun confirmCancel(confirmation: GwConfirmation): RepositoryResponse<RemoteError, Unit> =
        gatewayService().confirmCancel(confirmation).toRepositoryResponse()

    override suspend fun confirmRefund(confirmation: GwConfirmation): RepositoryResponse<RemoteError, Unit> =
        gatewayService().confirmRefund(confirmation).toRepositoryResponse()

    override suspend fun confirmSale(confirmation: GwConfirmation): RepositoryResponse<RemoteError, Unit> =
        gatewayService().confirmSale(confirmation).toRepositoryResponse()

    /**
     * Cancel, refund and sale share one flow: call the client, wrap the result, then map its
     * error.
     */
    override suspend fun makeCancel(cancel: GwCancel): RepositoryResponse<out ProcessError, GwCancelResponse> =
        mapProcessResponse(gatewayService().makeCancel(cancel).toRepositoryResponse())

    override suspend fun makeRefund(refund: GwRefund): RepositoryResponse<out ProcessError, GwRefundResponse> =
        mapProcessResponse(gatewayService().makeRefund(refund).toRepositoryResponse())

    override suspend fun makeReversal(reversal: GwReversal): RepositoryResponse<RemoteError, GwReversalResponse> =
        gatewayService().makeReversal(reversal).toRepositoryResponse()

    override suspend fun makeSale(sale: GwSale): RepositoryResponse<out ProcessError, GwSaleResponse> =
        mapProcessResponse(gatewayService().makeSale(sale).toRepositoryResponse())
}
