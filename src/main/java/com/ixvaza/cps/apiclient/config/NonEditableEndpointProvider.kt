/*
 * Endpoint provider fixed at construction: it always returns the given environment's endpoint and
 * never uses a saved override.
 */
package com.ixvaza.cps.apiclient.config

import com.ixvaza.cps.model.config.Environment
import com.ixvaza.cps.model.endpoints.Endpoint

class NonEditableEndpointProvider(
    private val endpoints: TEndpoints,
    private val environment: Environment,
) : EndpointProvider {
    override fun provideEndpoint(): Endpoint = endpoints.getEndpointAccording(environment)
}
