package com.galvevik.payments.transaction.model

/** Refund data of a completed transaction */
data class SDKRefundData(

    /** The authorization code given by the server after confirming the refund transaction with the payer */
    val authorizationCode: String?
)
