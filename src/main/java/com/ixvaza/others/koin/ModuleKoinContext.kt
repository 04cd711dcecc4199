/*
 * Owns a standalone Koin application: init builds it from declarations, and release closes it and
 * clears the reference.
 */
package com.ixvaza.others.koin

import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

abstract class ModuleKoinContext {
	var koinApp: KoinApplication? = null
		private set

	fun init(koinDeclarations: KoinApplication.() -> Unit) {
		koinApp = koinApplication(koinDeclarations)
	}

	fun release() {
		koinApp?.close()
		koinApp = null
	}
}
