/*
 * Keeps entries in a HashMap keyed by CacheKey; get re-checks the stored policy on every call, so
 * validity and expiry are judged at read time.
 */
package com.ixvaza.cps.repository.core.cache

import com.ixvaza.cps.repository.core.cache.policy.CachePolicy

class SyncCacheHashMap: SyncCache {
    private val itemsByKey = HashMap<CacheKey<*>, CacheItem<*>>()

    private fun <T> findItem(key: CacheKey<T>): CacheItem<T>? {
        return itemsByKey[key] as? CacheItem<T>
    }

    override fun <T> invalidate(key: CacheKey<T>) {
        val item = findItem(key) ?: return

        itemsByKey.remove(key)
    }

    override fun invalidateAll() {
        itemsByKey.clear()
    }

    override fun <T> get(key: CacheKey<T>): CacheResponse<T>? {
        val item = findItem(key)

        return when {
            item == null -> CacheResponse.Invalid()
            // Validity is checked before expiry, so an expired item whose policy invalidates on
            // expiration yields Invalid; Expired is returned only when the policy keeps expired
            // items valid.
            !item.policy.isValid() -> CacheResponse.Invalid()
            item.policy.isExpired() -> CacheResponse.Expired(item.data)
            else -> CacheResponse.Valid(item.data)
        }
    }

    override fun <T> put(key: CacheKey<T>, value: T, policy: CachePolicy) {
        itemsByKey[key] = CacheItem(value, policy)
    }
}
