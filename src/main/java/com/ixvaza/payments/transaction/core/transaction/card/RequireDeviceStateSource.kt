/*
 * Maps a RequireDeviceStep to its transactionState LiveData, giving observers the DeviceRequired
 * state for that step.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import androidx.lifecycle.LiveData
import com.ixvaza.payments.transaction.core.transaction.card.step.requireDevice.RequireDeviceStep
import com.ixvaza.payments.transaction.transaction.card.CardTransactionState

internal object RequireDeviceStateSource : (RequireDeviceStep) -> LiveData<CardTransactionState.DeviceRequired> {
    override fun invoke(step: RequireDeviceStep) = step.transactionState
}
