/*
 * Holds a transaction's net amount, taxes and optional tip.
 */
package com.galvevik.payments.transaction.model

import java.math.BigDecimal

class SDKTransactionTotals (
    val net: SDKMoney,
    val taxes: SDKTaxes,
    val tip: SDKMoney? = null
) {

    init {
        // A zero or negative net throws IllegalArgumentException.
        require(net.amount > BigDecimal.ZERO)
    }

    constructor(net: SDKMoney) : this(net, SDKTaxes.Total(SDKMoney(amount = BigDecimal.ZERO, currency = net.currency)))
}
