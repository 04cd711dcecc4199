/*
 * Identifies an entry by type and name; the private type still counts in data-class equality, so
 * equal names under different types are distinct keys.
 */
package com.ixvaza.cps.repository.core.cache

import java.lang.reflect.Type

data class CacheKey<out T>(private val type: Type, val name: String) {
    companion object {
        inline fun <reified T> generate(key: String): CacheKey<T> {
            return CacheKey(
                T::class.java,
                key
            )
        }
    }
}
