/*
 * Decides whether a URL string may become a real endpoint.
 */
package com.ixvaza.cps.model.endpoints

interface EndpointValidator {
    fun isValid(url: String): Boolean
}
