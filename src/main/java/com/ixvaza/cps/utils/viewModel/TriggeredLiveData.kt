package com.ixvaza.cps.utils.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Non-switch sibling of [TriggeredSwitchLiveData]: each time the event is called, the next value
 * of the source goes to onCall once.
 */
class TriggeredLiveData<T>(
    private val mediator: MediatorLiveData<T>,
    private val event: ViewModelEvent
) {
    fun <A> withSources(source: LiveData<A>, onCall: (A) -> Unit) {
        mediator.addSource(event.createObservable()) { item ->
            if (item.called) {
                event.consumeSingle(item.id)
                mediator.listenSourceOnce(source, onCall)
            }
        }
    }
}
