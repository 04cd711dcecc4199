/*
 * Supplies Dispatchers.Main, the Android main-thread dispatcher, as the DispatcherProvider.
 */
package com.ixvaza.cps.utils.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class AndroidDispatcherProvider : DispatcherProvider {
    override fun main(): CoroutineDispatcher = Dispatchers.Main
}
