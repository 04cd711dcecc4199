package com.galvevik.payments.transaction.model

/** Payment data of a completed transaction */
data class SDKPaymentData(

    /** The authorization code given by the server after confirming the payment with the payer */
    val authorizationCode: String
)
