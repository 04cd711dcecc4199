/*
 * Defines a single Boolean decision taken from a card Bin, a money amount and a card read mode.
 */
package com.ixvaza.cps.payments.transaction.pinDecider

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.reader.model.card.Bin

interface PinDecider {
    fun decide(
        bin: Bin,
        amount: BigDecimalMoney,
        readMode: CardReadMode
    ): Boolean
}
