package com.galvevik.payments.transaction.model

/**
 * Transaction tax entry
 *
 * A total tax entry and a taxes breakdown entry are mutually exclusive,
 * thus they are wrapped by this sealed class
 */
sealed class SDKTaxes {

    /** A transaction tax breakdown entry */
    class BreakDown(val taxes: List<SDKTax>) : SDKTaxes()

    /** A transaction total tax amount entry */
    class Total(val total: SDKMoney) : SDKTaxes()
}
