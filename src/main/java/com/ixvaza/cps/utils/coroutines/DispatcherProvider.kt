/*
 * Gives the dispatcher for main-thread work from behind a swappable interface.
 */
package com.ixvaza.cps.utils.coroutines

import kotlinx.coroutines.CoroutineDispatcher

interface DispatcherProvider {
    fun main(): CoroutineDispatcher
}
