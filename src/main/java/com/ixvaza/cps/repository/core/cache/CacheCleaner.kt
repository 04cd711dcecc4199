/*
 * Clears cached entries per type: both clean overloads look up that type's SyncCache and do
 * nothing when none is registered, while cleanAll empties every registered cache.
 */
package com.ixvaza.cps.repository.core.cache

import java.lang.reflect.Type

class CacheCleaner(private val mapSync: Map<Type, SyncCache>) {
    fun getSyncCacheMap(): Map<Type, SyncCache> {
        return mapSync
    }

    inline fun <reified T> clean() {
        clean(T::class.java)
    }

    fun clean(type: Type){
        val cache = mapSync[type] ?: return

        cache.invalidateAll()
    }

    fun cleanAll() {
        mapSync.forEach {
            it.value.invalidateAll()
        }
    }
}
