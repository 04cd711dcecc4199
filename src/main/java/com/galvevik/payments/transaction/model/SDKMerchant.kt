package com.galvevik.payments.transaction.model

/** The merchant requestor and id data */
data class SDKMerchant(

    /** The merchant identifier */
    val id: String,

    /** The merchant name */
    val name: String? = null
)
