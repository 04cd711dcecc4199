/*
 * Decides whether a swiped card needs a PIN from the last character of its service code, or null
 * when there is no code, using the reader library's ServiceCodePinDecider, and calls the callback
 * at once.
 */
package com.galvevik.payments.transaction.model.reader

import com.ixvaza.reader.model.swipePinDecider.ServiceCodePinDecider
import com.galvevik.payments.transaction.model.reader.card.SDKTransactionCard

class SDKSwipePinDeciderLastServiceCodeDigit : SDKSwipePinDecider{
    override fun decide(card: SDKTransactionCard.Magnetic, decision: (Boolean) -> Unit) {
        decision(
            ServiceCodePinDecider().lastServiceCodeDigitDecider(
                card.serviceCode?.last()
            )
        )
    }
}
