/*
 * Lists the kinds of error that services return to callers.
 */
package com.ixvaza.cps.services.core.resource

sealed class ServiceError {
    /**
     * Either field can be null.
     */
    class Other(val message: String? = null, val details: String? = null) : ServiceError()

    object NotInitialized : ServiceError()
}
