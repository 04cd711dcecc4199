/*
 * Holds one component built by the factory: init builds a new one on each call, release drops it,
 * and withInitializationCheck passes it to func or throws the stored exception.
 */
package com.ixvaza.others.koin

import com.ixvaza.others.koin.exception.KoinInitializationException

class KoinComponentHolder<T : ModuleKoinComponent>(
	private val notInitializedException: IllegalStateException = KoinInitializationException(),
	private val koinComponentFactory: () -> T
) {

	private var component : T? = null

	fun init() {
		component = koinComponentFactory()
	}

	fun release() {
		component = null
	}

	fun<Out> withInitializationCheck(func: (T) -> Out) : Out{
		val current = component ?: throw notInitializedException
		return func(current)
	}

}
