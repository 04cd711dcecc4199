/*
 * Per-type cache contract: entries are stored with a policy and read back wrapped in a
 * CacheResponse.
 */
package com.ixvaza.cps.repository.core.cache

import com.ixvaza.cps.repository.core.cache.policy.CachePolicy

interface SyncCache {
    fun <T> invalidate(key: CacheKey<T>)
    fun invalidateAll()
    fun <T> get(key: CacheKey<T>): CacheResponse<T>?
    fun <T> put(key: CacheKey<T>, value: T, policy: CachePolicy)
}
