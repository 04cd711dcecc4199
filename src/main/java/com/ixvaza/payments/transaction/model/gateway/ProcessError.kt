package com.ixvaza.payments.transaction.model.gateway

/**
 * A failed sale, refund or cancel, as the repository classifies the gateway's answer.
 */
sealed class ProcessError(val message: String?) {
    class InvalidData(message: String?) : ProcessError(message)

    class Unauthorized(message: String?) : ProcessError(message)

    class ServerError(message: String?) : ProcessError(message)

    class UnableToGoOnline(message: String?) : ProcessError(message)

    class OnlineDenied(
        val tlvResponse: String?,
        val code: String?,
        val processorCode: String?,
        message: String?
    ) : ProcessError(message)
}
