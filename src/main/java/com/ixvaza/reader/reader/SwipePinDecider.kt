package com.ixvaza.reader.reader

import com.ixvaza.reader.model.card.TransactionCard

/**
 * Decides whether a swiped card needs a PIN before going online; the answer is given through
 * decision, possibly later.
 */
interface SwipePinDecider {
    fun decide(card: TransactionCard.Magnetic, decision: (Boolean) -> Unit)
}
