package com.ixvaza.cps.repository.core.cache.policy

/**
 * Decides whether a cached item is still fresh (not expired) and still usable (valid).
 */
interface CachePolicy {
    fun isExpired(): Boolean
    fun isValid(): Boolean
}
