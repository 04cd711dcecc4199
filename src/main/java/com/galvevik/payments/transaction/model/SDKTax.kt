package com.galvevik.payments.transaction.model

/** Data structure for ecommerce tax entries, it can contain info about the tax type and the associated amount */
data class SDKTax(

    /** The tax amount */
    val amount: SDKMoney,

    /** Type of tax */
    val label: String
)
