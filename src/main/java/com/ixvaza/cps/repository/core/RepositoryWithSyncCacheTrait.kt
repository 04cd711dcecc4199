/*
 * Serves a value from a SyncCache while it is still usable and otherwise calls a fallback loader,
 * writing successful results back into the cache. retrieveFromCacheIfValid is the entry point and
 * hands misses to fetchAndCache.
 */
package com.ixvaza.cps.repository.core

import com.ixvaza.cps.repository.core.cache.CacheKey
import com.ixvaza.cps.repository.core.cache.CachePolicyProvider
import com.ixvaza.cps.repository.core.cache.CacheResponse
import com.ixvaza.cps.repository.core.cache.SyncCache

open class RepositoryWithSyncCacheTrait {
    private suspend fun <E, T> fetchAndCache(cache: SyncCache, key: CacheKey<T>, cachePolicyProvider: CachePolicyProvider<T>, fallbackFun: suspend () -> RepositoryResponse<E, T>): RepositoryResponse<E, T> {
        val response = fallbackFun()
        // Only successes are cached, each under a policy derived from its own data. Errors pass
        // straight through and leave any existing entry alone.
        if (response is RepositoryResponse.Success) cache.put(key, response.data, cachePolicyProvider.provideFor(response.data))

        return response
    }

    suspend fun <E, T> retrieveFromCacheIfValid(cache: SyncCache, key: CacheKey<T>, cachePolicyProvider: CachePolicyProvider<T>, useExpiredAsValid: Boolean = false, fallbackFun: suspend () -> RepositoryResponse<E, T>): RepositoryResponse<E, T> {
        val cachedValue = cache.get(key)
        return when {
            cachedValue is CacheResponse.Valid -> RepositoryResponse.Success(cachedValue.item)
            // An expired item counts as a hit only when the caller passes useExpiredAsValid.
            // Otherwise it triggers a refetch, as does any other cache response.
            cachedValue is CacheResponse.Expired && useExpiredAsValid -> RepositoryResponse.Success(cachedValue.item)
            else -> {
                fetchAndCache(cache, key, cachePolicyProvider, fallbackFun)
            }
        }
    }
}
