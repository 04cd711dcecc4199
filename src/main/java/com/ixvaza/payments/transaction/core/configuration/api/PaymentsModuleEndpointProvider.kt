/*
 * Supplies the API client with its endpoint by asking the injected factory for the endpoint
 * matching the configured URL on every call.
 */
package com.ixvaza.payments.transaction.core.configuration.api

import com.ixvaza.cps.apiclient.config.EndpointProvider
import com.ixvaza.cps.model.endpoints.Endpoint
import com.ixvaza.cps.model.endpoints.EndpointFactory

internal class PaymentsModuleEndpointProvider(private val url: String, private val endpointFactory: EndpointFactory) :
    EndpointProvider {
    override fun provideEndpoint(): Endpoint {
        return endpointFactory.getEndpoint(url)
    }
}
