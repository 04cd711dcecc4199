package com.ixvaza.others.koin

import com.ixvaza.others.koin.exception.KoinInitializationException

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/**
 * Use this base component when you must use DI outside Koin module [ModuleKoinContext]
 */
abstract class ModuleKoinComponent(private val context: ModuleKoinContext) : KoinComponent {
	/**
	 * Looks up the context on every call, so it throws once the context is released.
	 */
	override fun getKoin(): Koin = context.koinApp?.koin ?: throw KoinInitializationException()
}
