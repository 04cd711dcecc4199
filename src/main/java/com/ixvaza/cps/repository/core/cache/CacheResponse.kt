/*
 * Lookup outcome: a usable item, no usable item, or an expired item still returned.
 */
package com.ixvaza.cps.repository.core.cache

sealed class CacheResponse<T> {
    class Valid<T>(val item: T) : CacheResponse<T>()
    class Invalid<T> : CacheResponse<T>()
    class Expired<T>(val item: T) : CacheResponse<T>()
}
