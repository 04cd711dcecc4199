package com.ixvaza.reader.model.swipePinDecider

import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.reader.SwipePinDecider

/**
 * Asks for a PIN on a swiped card when its service code's last digit calls for one.
 */
class SwipePinDeciderLastServiceCodeDigit : SwipePinDecider {
    override fun decide(card: TransactionCard.Magnetic, decision: (Boolean) -> Unit) {
        decision(ServiceCodePinDecider().lastServiceCodeDigitDecider(card.serviceCode?.lastOrNull()))
    }
}
