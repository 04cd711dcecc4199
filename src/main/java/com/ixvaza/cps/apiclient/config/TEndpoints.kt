/*
 * Describes a set of six endpoints, one per environment, plus a context string that names the set.
 */
package com.ixvaza.cps.apiclient.config

import com.ixvaza.cps.model.config.Environment
import com.ixvaza.cps.model.endpoints.Endpoint

interface TEndpoints {
    val prodEndpoint: Endpoint
    val certEndpoint: Endpoint
    val sandboxEndpoint: Endpoint
    val preprodEndpoint: Endpoint
    val devEndpoint: Endpoint
    val testEndpoint: Endpoint

    val context: String

    /**
     * Any Environment value without its own branch here resolves to prodEndpoint.
     */
    fun getEndpointAccording(environment: Environment): Endpoint {
        return when (environment) {
            Environment.SANDBOX -> sandboxEndpoint
            Environment.DEV -> devEndpoint
            Environment.TEST -> testEndpoint
            Environment.PREPROD -> preprodEndpoint
            Environment.CERT -> certEndpoint
            else -> prodEndpoint
        }
    }
}
