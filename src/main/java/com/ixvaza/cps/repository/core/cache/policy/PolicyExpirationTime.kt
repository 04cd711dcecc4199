/*
 * Compares a fixed expiration timestamp with the provider's current time on every check.
 */
package com.ixvaza.cps.repository.core.cache.policy

import com.ixvaza.cps.utils.time.SystemTimeProvider
import com.ixvaza.cps.utils.time.TimeProvider

open class PolicyExpirationTime(
    private val invalidationTimestamp: Long,
    private val invalidateOnExpiration: Boolean = true,
    private val timeProvider: TimeProvider = SystemTimeProvider()
) : CachePolicy {

    override fun isExpired(): Boolean {
        // Strict comparison: with timestamp 7000, time 7000 is not expired but 7001 is.
        return invalidationTimestamp < timeProvider.currentTimeInMs()
    }

    override fun isValid(): Boolean {
        // With invalidateOnExpiration false, the entry stays valid and only reports expiry.
        return !invalidateOnExpiration || !isExpired()
    }
}
