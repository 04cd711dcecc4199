/*
 * Returns the SyncCache registered for T's class, first creating and registering an empty
 * SyncCacheHashMap if the map has none.
 */
@file:JvmName("SyncCacheHashMapKt")

package com.ixvaza.cps.repository.core.cache

import java.lang.reflect.Type

inline fun <reified T> resolveSyncCacheForType(map: MutableMap<Type, SyncCache>): SyncCache{
    val cls = T::class.java

    if (!map.containsKey(cls)) {
        map.put(cls, SyncCacheHashMap())
    }

    return map[cls]!!
}
