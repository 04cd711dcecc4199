/*
 * Binds a CacheCleaner to a single type so a caller can clear only that type's cache; forType
 * takes the type from a reified parameter.
 */
package com.ixvaza.cps.repository.core.cache

import java.lang.reflect.Type

class LimitedCacheCleaner(private val cacheCleaner: CacheCleaner, private val type: Type ){

    companion object {
        inline fun <reified T> forType(cacheCleaner: CacheCleaner): LimitedCacheCleaner {
            return LimitedCacheCleaner(cacheCleaner, T::class.java )
        }
    }

    fun clean(){
        cacheCleaner.clean(type)
    }
}
