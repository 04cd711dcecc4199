package com.ixvaza.cps.utils.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * A LiveData that emits only when call() fires: onCall then gets the latest source values, if
 * mustEmit accepts them, and usually sets value.
 */
class TriggeredEvent<T> : MediatorLiveData<T>() {

    private var onCall: (() -> Unit)? = null

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    fun <A, B> withSources(
        sourceA: LiveData<A>,
        sourceB: LiveData<B>,
        mustEmit: (A?, B?) -> Boolean,
        onCall: (A?, B?) -> Unit
    ) {
        // Observed only to keep the sources' values current while this event is observed.
        addSource(sourceA) { }
        addSource(sourceB) { }
        this.onCall = {
            val a = sourceA.value
            val b = sourceB.value
            if (mustEmit(a, b)) onCall(a, b)
        }
    }

    fun call() {
        onCall?.invoke()
    }
}
