/*
 * Extension helpers over LiveData and MediatorLiveData for mapping, filtering, one-shot
 * observation, combining several sources and publishing ViewModelError values. Most helpers build
 * or extend a MediatorLiveData that registers sources with addSource and forwards or transforms
 * each emission. Every addSources overload ends in observeAllSources, which on any source change
 * reads the current value of every source and calls onChanged only if a predicate accepts that
 * snapshot. Overloads without mustEmit plug in the notNullCheck lambdas, so their callbacks run
 * only once every source holds a non-null value. The set variants write synchronously on the main
 * thread, the post variants go through postValue.
 */
package com.ixvaza.cps.utils.viewModel

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations

/**
 * Delegates to Transformations.map, so the transformation runs on the main thread once per source
 * emission, and only while the returned LiveData is observed.
 */
@MainThread
fun <X, Y> LiveData<X>.map(transformation: (X) -> Y): LiveData<Y> {
    return Transformations.map(this) { applyMapper(transformation, it) }
}

/**
 * Gives block at most one value from source, the first one this mediator receives while it is
 * active.
 */
@MainThread
fun <T, Q> MediatorLiveData<T>.listenSourceOnce(source: LiveData<Q>, block: (Q) -> Unit) {
    addSource(source) { removeSourceAndInvoke(this, source, block, it) }
}

private fun <T, Q> removeSourceAndInvoke(
    mediator: MediatorLiveData<T>,
    source: LiveData<Q>,
    block: (Q) -> Unit,
    value: Q
) {
    // The source is detached before block runs, so a value emitted by source from inside block
    // never reaches this listener.
    mediator.removeSource(source)
    block(value)
}

/**
 * Filters the emissions of this [LiveData] using a [predicate].
 *
 * @param predicate function to test each item.
 */
fun <T> LiveData<T>.filter(predicate: (T) -> Boolean): LiveData<T> =
    MediatorLiveData<T>().also { result ->
        result.addSource(this) { value ->
            if (predicate(value)) {
                // Rejected values are dropped and the result keeps its previous value, so it holds
                // no value at all until the first accepted emission.
                result.value = value
            }
        }
    }

/**
 * Mirrors this LiveData but runs action on every emission before observers of the result are
 * notified.
 */
fun <T> LiveData<T>.doOnEmission(action: () -> Unit): LiveData<T> = MediatorLiveData<T>().also { result ->
    result.addSource(this) { value ->
        invokeThenSetValue(action, result, value)
    }
}

private fun <T> invokeThenSetValue(
    action: () -> Unit,
    mediator: MediatorLiveData<T>,
    value: T
) {
    // The action runs first, so any state it changes is already in place when observers of the
    // mediator see the new value.
    action.invoke()
    mediator.value = value
}

fun ViewModelEvent.switchMap() = TriggeredSwitchLiveData(this)

/**
 * The mediator holds the latest inner LiveData built by transformation, and
 * Transformations.switchMap then follows that inner LiveData, dropping the previous one each time
 * the mediator gets a new one.
 */
fun <X, Y> LiveData<X>.switchMapWithEvent(event: ViewModelEvent, transformation: (X) -> LiveData<Y>): LiveData<Y> {
    val mediator = MediatorLiveData<LiveData<Y>>()
    mediator.withEvent(event).withSources(this) {
        mediator.value = transformation(it)
    }

    return Transformations.switchMap(mediator) { data -> liveDataIdentity(data) }
}

fun <X, Y> LiveData<X>.switchMap(transformation: (X) -> LiveData<Y>): LiveData<Y> {
    return Transformations.switchMap(this) { mapToLiveData(transformation, it) }
}

private fun <X, Y> mapToLiveData(
    transformation: (X) -> LiveData<Y>,
    value: X
) = transformation(value)

fun <T> LiveData<T>.observeOnce(func: (T) -> Unit) {
    observeOnce(Observer { invokeFunc(func, it) })
}

fun <T> LiveData<T>.observeOnce(observer: Observer<T>) {

    // observeForever needs no lifecycle owner, and if this LiveData already holds a value it is
    // delivered at once and is the one handed on; if nothing is ever emitted the wrapper stays
    // registered.
    this.observeForever(object : Observer<T> {
        override fun onChanged(value: T) {
            observer.onChanged(value)
            // this is the anonymous wrapper, which is the observer actually registered, not the
            // observer passed in.
            removeObserver(this)
        }
    })
}

private fun <T> invokeFunc(
    func: (T) -> Unit,
    value: T
) {
    func(value)
}

/**
 * Predicate signatures for two to six nullable values, matching the mustEmit parameters of the
 * addSources overloads.
 */
internal typealias NotNullCheck6 = (o1: Any?, o2: Any?, o3: Any?, o4: Any?, o5: Any?, o6: Any?) -> Boolean
internal typealias NotNullCheck5 = (o1: Any?, o2: Any?, o3: Any?, o4: Any?, o5: Any?) -> Boolean
internal typealias NotNullCheck4 = (o1: Any?, o2: Any?, o3: Any?, o4: Any?) -> Boolean
internal typealias NotNullCheck3 = (o1: Any?, o2: Any?, o3: Any?) -> Boolean
internal typealias NotNullCheck2 = (o1: Any?, o2: Any?) -> Boolean

/**
 * Each lambda is true only when none of its arguments is null.
 */
internal val notNullCheck6: NotNullCheck6 = { a, b, c, d, e, f -> notNull(a, b, c, d, e, f) }
internal val notNullCheck5: NotNullCheck5 = { a, b, c, d, e -> notNull(a, b, c, d, e) }
internal val notNullCheck4: NotNullCheck4 = { a, b, c, d -> notNull(a, b, c, d) }
internal val notNullCheck3: NotNullCheck3 = { a, b, c -> notNull(a, b, c) }
internal val notNullCheck2: NotNullCheck2 = { a, b -> notNull(a, b) }


/**
 * The list is built in declaration order, so index i holds source i; the casts are unchecked
 * because the generic types are erased, so they cannot fail here.
 */
fun <T, A, B, C, D, E, F, G> MediatorLiveData<T>.addSources(
    sourceA: LiveData<A>,
    sourceB: LiveData<B>,
    sourceC: LiveData<C>,
    sourceD: LiveData<D>,
    sourceE: LiveData<E>,
    sourceF: LiveData<F>,
    sourceG: LiveData<G>,
    mustEmit: (a: A, b: B, c: C, d: D, e: E, f: F, g: G) -> Boolean,
    onChanged: (a: A, b: B, c: C, d: D, e: E, f: F, g: G) -> Unit
) = observeAllSources(
    this,
    listOf(sourceA, sourceB, sourceC, sourceD, sourceE, sourceF, sourceG),
    { list ->
        mustEmit(
            list[0] as A,
            list[1] as B,
            list[2] as C,
            list[3] as D,
            list[4] as E,
            list[5] as F,
            list[6] as G
        )
    },
    { list ->
        onChanged(
            list[0] as A,
            list[1] as B,
            list[2] as C,
            list[3] as D,
            list[4] as E,
            list[5] as F,
            list[6] as G
        )
    }
)

fun <T, A, B, C, D, E, F> MediatorLiveData<T>.addSources(
    sourceA: LiveData<A>,
    sourceB: LiveData<B>,
    sourceC: LiveData<C>,
    sourceD: LiveData<D>,
    sourceE: LiveData<E>,
    sourceF: LiveData<F>,
    mustEmit: (a: A, b: B, c: C, d: D, e: E, f: F) -> Boolean,
    onChanged: (a: A, b: B, c: C, d: D, e: E, f: F) -> Unit
) = observeAllSources(
    this,
    listOf(sourceA, sourceB, sourceC, sourceD, sourceE, sourceF),
    { list -> mustEmit(list[0] as A, list[1] as B, list[2] as C, list[3] as D, list[4] as E, list[5] as F) },
    { list -> onChanged(list[0] as A, list[1] as B, list[2] as C, list[3] as D, list[4] as E, list[5] as F) }
)

/**
 * Destructuring a List works only up to component5, which is why the six- and seven-source
 * overloads index the list instead.
 */
fun <T, A, B, C, D, E> MediatorLiveData<T>.addSources(
    sourceA: LiveData<A>,
    sourceB: LiveData<B>,
    sourceC: LiveData<C>,
    sourceD: LiveData<D>,
    sourceE: LiveData<E>,
    mustEmit: (a: A, b: B, c: C, d: D, e: E) -> Boolean,
    onChanged: (a: A, b: B, c: C, d: D, e: E) -> Unit
) = observeAllSources(
    this,
    listOf(sourceA, sourceB, sourceC, sourceD, sourceE),
    { (a, b, c, d, e) -> mustEmit(a as A, b as B, c as C, d as D, e as E) },
    { (a, b, c, d, e) -> onChanged(a as A, b as B, c as C, d as D, e as E) }
)


fun <T, A, B, C, D> MediatorLiveData<T>.addSources(
    sourceA: LiveData<A>,
    sourceB: LiveData<B>,
    sourceC: LiveData<C>,
    sourceD: LiveData<D>,
    mustEmit: (a: A, b: B, c: C, d: D) -> Boolean,
    onChanged: (a: A, b: B, c: C, d: D) -> Unit
) = observeAllSources(
    this,
    listOf(sourceA, sourceB, sourceC, sourceD),
    { (a, b, c, d) -> mustEmit(a as A, b as B, c as C, d as D) },
    { (a, b, c, d) -> onChanged(a as A, b as B, c as C, d as D) }
)

fun <T, A, B, C> MediatorLiveData<T>.addSources(
    sourceA: LiveData<A>,
    sourceB: LiveData<B>,
    sourceC: LiveData<C>,
    mustEmit: (a: A, b: B, c: C) -> Boolean,
    onChanged: (a: A, b: B, c: C) -> Unit
) = observeAllSources(
    this,
    listOf(sourceA, sourceB, sourceC),
    { (a, b, c) -> mustEmit(a as A, b as B, c as C) },
    { (a, b, c) -> onChanged(a as A, b as B, c as C) }
)

fun <T, A, B> MediatorLiveData<T>.addSources(
    sourceA: LiveData<A>,
    sourceB: LiveData<B>,
    mustEmit: (a: A, b: B) -> Boolean,
    onChanged: (a: A, b: B) -> Unit
) = observeAllSources(
    this,
    listOf(sourceA, sourceB),
    { (a, b) -> mustEmit(a as A, b as B) },
    { (a, b) -> onChanged(a as A, b as B) }
)

fun <T, A> MediatorLiveData<T>.addSources(
    sourceA: LiveData<A>,
    mustEmit: (a: A) -> Boolean,
    onChanged: (a: A) -> Unit
) = observeAllSources(
    this,
    listOf(sourceA),
    { (a) -> mustEmit(a as A) },
    { (a) -> onChanged(a as A) }
)

/**
 * Example: if sourceB has no value yet, notNullCheck6 gets a null and returns false, so onChanged
 * is skipped; once all six values are non-null it runs, and the !! operators cannot throw.
 */
fun <T, A, B, C, D, E, F> MediatorLiveData<T>.addSources(
    sourceA: LiveData<A>,
    sourceB: LiveData<B>,
    sourceC: LiveData<C>,
    sourceD: LiveData<D>,
    sourceE: LiveData<E>,
    sourceF: LiveData<F>,
    onChanged: (a: A, b: B, c: C, d: D, e: E, f: F) -> Unit
) = addSources(
    sourceA,
    sourceB,
    sourceC,
    sourceD,
    sourceE,
    sourceF,
    mustEmit = notNullCheck6
) { a, b, c, d, e, f -> onChanged(a!!, b!!, c!!, d!!, e!!, f!!) }

fun <T, A, B, C, D, E> MediatorLiveData<T>.addSources(
    sourceA: LiveData<A>,
    sourceB: LiveData<B>,
    sourceC: LiveData<C>,
    sourceD: LiveData<D>,
    sourceE: LiveData<E>,
    onChanged: (a: A, b: B, c: C, d: D, e: E) -> Unit
) = addSources(
    sourceA,
    sourceB,
    sourceC,
    sourceD,
    sourceE,
    mustEmit = notNullCheck5
) { a, b, c, d, e -> onChanged(a!!, b!!, c!!, d!!, e!!) }

fun <T, A, B, C, D> MediatorLiveData<T>.addSources(
    sourceA: LiveData<A>,
    sourceB: LiveData<B>,
    sourceC: LiveData<C>,
    sourceD: LiveData<D>,
    onChanged: (a: A, b: B, c: C, d: D) -> Unit
) = addSources(
    sourceA,
    sourceB,
    sourceC,
    sourceD,
    mustEmit = notNullCheck4
) { a, b, c, d -> onChanged(a!!, b!!, c!!, d!!) }

fun <T, A, B, C> MediatorLiveData<T>.addSources(
    sourceA: LiveData<A>,
    sourceB: LiveData<B>,
    sourceC: LiveData<C>,
    onChanged: (a: A, b: B, c: C) -> Unit
) = addSources(
    sourceA,
    sourceB,
    sourceC,
    mustEmit = notNullCheck3
) { a, b, c -> onChanged(a!!, b!!, c!!) }

/**
 * With two sources where A holds 1 and B holds nothing, the snapshot is [1, null] and onChanged
 * waits until B emits a non-null value.
 */
fun <T, A, B> MediatorLiveData<T>.addSources(
    sourceA: LiveData<A>,
    sourceB: LiveData<B>,
    onChanged: (a: A, b: B) -> Unit
) = addSources(
    sourceA,
    sourceB,
    mustEmit = notNullCheck2
) { a, b -> onChanged(a!!, b!!) }

/**
 * Whenever any of the [sources] changes, passes the current values of all of them to [onChanged]
 * if [predicate] accepts them, otherwise invokes [onNotEmitted].
 */
private fun <T> observeAllSources(
    mediator: MediatorLiveData<T>,
    sources: List<LiveData<*>>,
    predicate: (List<Any?>) -> Boolean,
    onChanged: (List<Any?>) -> Unit,
    onNotEmitted: (() -> Unit)? = null
) {
    // Every source gets its own handler, and each handler reads all sources, so a change in any
    // one of them re-evaluates the whole snapshot. Passing the same LiveData twice makes the
    // second addSource throw, because MediatorLiveData rejects one source added with two different
    // observers.
    sources.forEach { source ->
        mediator.addSource(source) {
            // A source that has never emitted reads as null here.
            val values = sources.map { it.value }
            if (predicate(values)) {
                onChanged(values)
            } else {
                // With onNotEmitted left at its default of null, a rejected snapshot is simply
                // ignored.
                onNotEmitted?.invoke()
            }
        }
    }
}

@MainThread
fun <T> LiveData<T>.toViewModelObservable(): ViewModelObservable<T> {
    return ViewModelObservable(this)
}

@MainThread
fun <T> MediatorLiveData<T>.withEvent(event: ViewModelEvent): TriggeredLiveData<T> {
    return TriggeredLiveData(
        this,
        event
    )
}

@MainThread
fun <T> LiveData<T>.replicate(): LiveData<T> {
    // The identity map yields a separate LiveData that mirrors every value of this one while it is
    // observed.
    return Transformations.map(this) { identity(it) }
}

/**
 * Adds [LiveData] to [MediatorLiveData] and passes its values.
 */
fun <T> MediatorLiveData<T>.replicate(source: LiveData<T>) {
    // Values are forwarded with postValue, so they arrive on a later main-thread pass, and when
    // several arrive before dispatch only the last one is delivered.
    addSource(source) { postReplicated(this, it) }
}

/**
 * Sets a non-null [ViewModelError] value to the [LiveData].
 * Can only be called from the main thread.
 */
@MainThread
fun <T> MutableLiveData<ViewModelError<T>>.setError(
    error: T,
    message: String? = null,
    description: String? = null
) {
    // The value is set synchronously, so active observers are notified before this returns.
    value = ViewModelError(error, message, description)
}

/**
 * Sets a cleared [ViewModelError] value to the [LiveData].
 * Can only be called from the main thread.
 */
@MainThread
fun <T> MutableLiveData<ViewModelError<T>>.setNoError() {
    value = ViewModelError.cleared()
}

/**
 * Posts a non-null [ViewModelError] as value of the [LiveData].
 * Safe to call from any thread.
 */
@WorkerThread
fun <T> MutableLiveData<ViewModelError<T>>.postError(
    error: T,
    message: String? = null,
    description: String? = null
) {
    // postValue keeps only the latest value, so of several errors posted before the main thread
    // runs, observers see only the last.
    postValue(ViewModelError(error, message, description))
}

/**
 * Posts a cleared [ViewModelError] as value of the [LiveData].
 * Safe to call from any thread.
 */
@WorkerThread
fun <T> MutableLiveData<ViewModelError<T>>.postNoError() {
    postValue(ViewModelError.cleared())
}

/**
 * Copies the arguments into a list and checks it for null; with no arguments it returns true.
 */
private fun notNull(vararg args: Any?): Boolean = !listOf(*args).contains(null)

private fun <X, Y> applyMapper(transformation: (X) -> Y, value: X): Y {
    return transformation(value)
}

private fun <T> identity(data: T): T = data

private fun <T> liveDataIdentity(liveData: LiveData<T>) = liveData

/**
 * postValue can be called from any thread, unlike setting value directly.
 */
private fun <T> postReplicated(result: MediatorLiveData<T>, data: T) {
    result.postValue(data)
}
