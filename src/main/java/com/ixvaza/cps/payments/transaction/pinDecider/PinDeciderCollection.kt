/*
 * Combines several PinDecider implementations into one by OR-ing their answers.
 */
package com.ixvaza.cps.payments.transaction.pinDecider

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.reader.model.card.Bin

internal class PinDeciderCollection(
    private val pinDeciders: Set<PinDecider>
) : PinDecider {
    /**
     * Stops at the first decider that returns true, so the rest are not called; an empty set
     * yields false.
     */
    override fun decide(
        bin: Bin,
        amount: BigDecimalMoney,
        readMode: CardReadMode,
    ): Boolean = pinDeciders.any { it.decide(bin, amount, readMode) }
}
