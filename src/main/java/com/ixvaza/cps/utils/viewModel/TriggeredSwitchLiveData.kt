/*
 * Exposes a one-shot event as LiveData that stays silent until the event fires. Each withSources
 * call registers its own item observable with the ViewModelEvent and switchMaps over it. While the
 * item is not called, the result is an empty MutableLiveData. Once ViewModelEvent.call() marks the
 * item called, the item is consumed through consumeSingle and the result switches to sourceA's
 * values passed through map.
 */
package com.ixvaza.cps.utils.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

/**
 * Source of truth for event exposure
 * Use [withSources] to create the observables
 */
class TriggeredSwitchLiveData(private val event: ViewModelEvent) {

    private companion object {

        /**
         * On the called branch, consumeSingle resets only this observer's item, so other observers
         * of the same event still fire. Null values of sourceA never reach map.
         */
        private fun <A, Z> switchIfCalled(
            owner: TriggeredSwitchLiveData,
            sourceA: LiveData<A>,
            map: (A?) -> LiveData<Z>,
            item: ViewModelEvent.EventItem
        ): LiveData<Z> {
            return if (item.called) {
                owner.event.consumeSingle(item.id)
                Transformations.switchMap(sourceA) { a ->
                    mapNonNull(map, a)
                }
            } else {
                // Event not fired yet -> Wait for ViewModelEvent.call()
                MutableLiveData()
            }
        }

        /**
         * Same flow as switchIfCalled, but mustEmit decides for each value of sourceA whether map
         * runs.
         */
        private fun <A, Z> switchIfCalledWithFilter(
            owner: TriggeredSwitchLiveData,
            sourceA: LiveData<A>,
            mustEmit: (A) -> Boolean,
            map: (A) -> LiveData<Z>,
            item: ViewModelEvent.EventItem
        ): LiveData<Z> {
            return if (item.called) {
                owner.event.consumeSingle(item.id)
                Transformations.switchMap(sourceA) { a ->
                    mapIfEmitted(mustEmit, map, a)
                }
            } else {
                // Event not fired yet -> Wait for ViewModelEvent.call()
                MutableLiveData()
            }
        }

        /**
         * For example, a null value gives a fresh MutableLiveData with no value, so downstream
         * observers receive nothing.
         */
        private fun <A, Z> mapNonNull(
            map: (A) -> LiveData<Z>,
            value: A?
        ): LiveData<Z> {
            return if (value != null) {
                map(value)
            } else {
                MutableLiveData()
            }
        }

        /**
         * When mustEmit returns false, the result is a value-less LiveData, which hides any
         * earlier mapped output.
         */
        private fun <A, Z> mapIfEmitted(
            mustEmit: (A) -> Boolean,
            map: (A) -> LiveData<Z>,
            value: A
        ): LiveData<Z> {
            return if (mustEmit(value)) {
                map(value)
            } else {
                MutableLiveData()
            }
        }

    }

    /**
     * Every call creates a new observable with the next id, so each returned LiveData reacts to
     * call() independently.
     */
    fun <A, Z> withSources(sourceA: LiveData<A>, map: (A?) -> LiveData<Z>): LiveData<Z> {
        return Transformations.switchMap(event.createObservable()) { item ->
            switchIfCalled(this, sourceA, map, item)
        }
    }

    fun <A, Z> withSources(
        sourceA: LiveData<A>,
        mustEmit: (A) -> Boolean,
        map: (A) -> LiveData<Z>
    ): LiveData<Z> {
        return Transformations.switchMap(event.createObservable()) { item ->
            switchIfCalledWithFilter(this, sourceA, mustEmit, map, item)
        }
    }

}
