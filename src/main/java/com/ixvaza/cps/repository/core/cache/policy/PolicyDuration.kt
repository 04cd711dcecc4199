/*
 * Sets the expiration a fixed time after construction: with the clock at 5000 ms and a 2000 ms
 * duration, the timestamp becomes 7000.
 */
package com.ixvaza.cps.repository.core.cache.policy

import com.ixvaza.cps.utils.time.SystemTimeProvider
import com.ixvaza.cps.utils.time.TimeProvider

class PolicyDuration(
    durationInMillis: Long,
    invalidateOnExpiration: Boolean = true,
    timeProvider: TimeProvider = SystemTimeProvider()
) : PolicyExpirationTime(timeProvider.currentTimeInMs() + durationInMillis, invalidateOnExpiration, timeProvider)
