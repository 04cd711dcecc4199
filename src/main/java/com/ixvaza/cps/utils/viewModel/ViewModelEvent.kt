package com.ixvaza.cps.utils.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Properties and public APIs
 * Lets you use [EventItem] observables
 */
class ViewModelEvent {
    /**
     * For internal use.
     * Holds the value of the fired event.
     */
    class EventItem(val id: Int, var called: Boolean) {

        internal fun called() = EventItem(id, true)

        internal fun consumed() = EventItem(id, false)
    }

    private var nextId = 0
    private var calling = false
    private var consumed = false

    private val sources: ArrayList<MutableLiveData<EventItem>> = arrayListOf()


    /**
     * Call this method to fire the underlying event
     */
    fun call() {
        // Re-entering from a source observer would dispatch to the same sources again.
        if (calling) {
            throw IllegalArgumentException("ViewModelEvent.call() is forbidden to be called inside a LiveData observation / addsource / transformation / etc. Otherwise it can easily lead to an infinite loop")
        }

        consumed = false
        calling = true

        for (source in sources) {
            // Set by consume(), or by consumeSingle() once every source is called; the remaining
            // sources are not notified.
            if (consumed) break

            // Non-null because createObservable() always sets an initial value before adding a
            // source.
            source.value = source.value!!.called()
        }

        calling = false
    }

    /**
     * Call this method when the underlying event has been already triggered and you want to consume it.
     * This way you prevent the underlying event from being used in the future,
     * while avoiding to launch the event again on rotation and other kind of lifecycle-related events.
     */
    fun consume() {
        consumed = true
        for (source in sources) {
            source.value = source.value!!.consumed()
        }
    }

    /**
     * For internal use
     */
    internal fun consumeSingle(id: Int) {
        // Ids are unique because nextId only grows, so at most one source matches; an unknown id
        // changes nothing.
        sources.filter { it.value?.id == id }.singleOrNull()?.apply {
            value = value!!.consumed()
        }

        // If all sources are already called, mark the event as consumed
        val calledCount = sources.count { it.value?.called == true }
        // With no sources, 0 >= 0 also marks the event as consumed.
        if (calledCount >= sources.size) {
            consumed = true
        }
    }

    /**
     * Use this method for transformations / addSource / observations, etc in order to couple your event with other LiveDatas
     */
    internal fun createObservable(): LiveData<EventItem> {
        // The first item is not called, so consumers get an empty LiveData until call().
        return MutableLiveData<EventItem>().apply { value = EventItem(nextId, false) }
            .also {
                sources.add(it)
                // Always use the next available id
                nextId++
            }
    }

}
