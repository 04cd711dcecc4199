package com.galvevik.payments.transaction.model

/** Local or Ecommerce transaction parameter data */
data class SDKTransactionData(

    /** Local or Ecommerce Transaction type */
    val type: SDKTransactionType
)
