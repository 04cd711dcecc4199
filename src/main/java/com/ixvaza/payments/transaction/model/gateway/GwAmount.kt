/*
 * Sealed set of labelled amounts; Tip is the only subtype, fixing its label and leaving reference
 * null.
 */
package com.ixvaza.payments.transaction.model.gateway

import java.math.BigDecimal

sealed class GwAmount(val amount: BigDecimal, val label: String, val reference: String? = null) {

    class Tip(amount: BigDecimal) : GwAmount(amount, TIP_LABEL)

    companion object {
        const val TIP_LABEL = "tip"
    }

}
