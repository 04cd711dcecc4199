/*
 * Supplies the API endpoint, preferring one saved on the device over the environment default. At
 * construction it loads a stored RealEndpoint. updateEndpoint and updateEnvironment replace and
 * persist that endpoint, so later instances with the same endpoints context start with that
 * choice.
 */
package com.ixvaza.cps.apiclient.config

import android.content.Context
import com.ixvaza.cps.model.config.Environment
import com.ixvaza.cps.model.endpoints.Endpoint
import com.ixvaza.cps.model.endpoints.NullEndpoint
import com.ixvaza.cps.model.endpoints.RealEndpoint
import com.ixvaza.cps.utils.PhoneStore
import com.google.gson.reflect.TypeToken

class EditableEndpointProvider(
    private val endpoints: TEndpoints,
    private val environment: Environment,
    private val phoneStore: PhoneStore.Companion,
    private val context: Context
) : EndpointProvider {

    /**
     * The key ends in endpoints.context, so each endpoint set keeps its own saved override.
     */
    private val providerKey: String = "PROVIDER_KEY_CUSTOM_ENDPOINT_" + endpoints.context
    private var endpoint: Endpoint = NullEndpoint()

    init {
        val type = object : TypeToken<RealEndpoint>() {}.type
        val resultRaw = phoneStore.loadObjectFromPhone(providerKey, context, "IxvaZa", type)

        if (resultRaw is Endpoint)
            endpoint = resultRaw
    }

    override fun provideEndpoint(): Endpoint {
        // With no stored override, fall back to the endpoint for the constructor's environment.
        if (endpoint.isNull()) {
            return endpoints.getEndpointAccording(environment)
        }
        return endpoint
    }

    fun updateEndpoint(anotherEndpoint: Endpoint) {
        this.endpoint = anotherEndpoint
        phoneStore.saveObjectToPhone(providerKey, anotherEndpoint, context, "IxvaZa")
    }

    fun updateEnvironment(anEnvironment: Environment) {
        updateEndpoint(endpoints.getEndpointAccording(anEnvironment))
    }
}
