/*
 * Supplies the cache policy to store alongside a given piece of data.
 */
package com.ixvaza.cps.repository.core.cache

import com.ixvaza.cps.repository.core.cache.policy.CachePolicy

interface CachePolicyProvider<in T> {
    fun provideFor(data: T): CachePolicy
}
