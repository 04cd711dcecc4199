package com.ixvaza.cps.utils.viewModel

import androidx.lifecycle.LiveData

/**
 * Observes LiveData outside any lifecycle (observeForever), for logic that must see every value.
 */
class NonUiEventsSubscriber {
    fun <T> subscribe(source: LiveData<T>, onChanged: (T) -> Unit) {
        source.observeForever { onChanged(it) }
    }
}
