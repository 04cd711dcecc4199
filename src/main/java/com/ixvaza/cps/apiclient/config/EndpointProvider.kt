/*
 * Abstraction returning the current Endpoint; each implementation chooses it differently.
 */
package com.ixvaza.cps.apiclient.config

import com.ixvaza.cps.model.endpoints.Endpoint

interface EndpointProvider {
    fun provideEndpoint(): Endpoint
}
