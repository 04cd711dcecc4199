package com.ixvaza.cps.model.endpoints

class EndpointFactory(private val validator: EndpointValidator) {
    /** An invalid URL gives a NullEndpoint. */
    fun getEndpoint(url: String): Endpoint =
        if (validator.isValid(url)) RealEndpoint(url) else NullEndpoint()
}
