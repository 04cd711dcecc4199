package com.galvevik.payments.transaction.model.reader

import com.galvevik.payments.transaction.model.reader.card.SDKTransactionCard

/**
 * Contract for deciding whether a swiped card needs a PIN, with the answer given through a
 * callback.
 */
interface SDKSwipePinDecider {

    fun decide(
        card: SDKTransactionCard.Magnetic,
        decision: (Boolean) -> Unit
    )
}
