/*
 * Adapts an SDK-side swipe PIN decider to the reader library's SwipePinDecider: it maps the
 * library's magnetic card to the SDK card model and passes the callback on unchanged, so the SDK
 * decider answers the library directly.
 */
package com.galvevik.payments.transaction.model.reader

import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.reader.SwipePinDecider
import com.galvevik.payments.transaction.mapper.asSdkTransactionCard
import com.galvevik.payments.transaction.model.reader.card.SDKTransactionCard

internal class SDKSwipePinDeciderWrapper(
    private val sdkSwipePinDecider: SDKSwipePinDecider
) : SwipePinDecider {

    override fun decide(card: TransactionCard.Magnetic, decision: (Boolean) -> Unit) {
        sdkSwipePinDecider.decide(card.asSdkTransactionCard() as SDKTransactionCard.Magnetic, decision)
    }
}
