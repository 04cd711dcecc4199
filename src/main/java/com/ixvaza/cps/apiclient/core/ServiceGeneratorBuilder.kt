/*
 * Assembles a ServiceGenerator whose GsonBuilder uses a fixed date format and is then changed by
 * each applier in list order. The generator is returned already initialized, so createService()
 * works at once.
 */
package com.ixvaza.cps.apiclient.core

import com.ixvaza.cps.apiclient.config.ConsumerInterceptors
import com.ixvaza.cps.apiclient.config.EndpointProvider
import com.ixvaza.cps.apiclient.responseAdapter.NetworkResponseAdapterFactory
import com.ixvaza.cps.utils.api.GsonAdapterApplier
import com.google.gson.GsonBuilder

class ServiceGeneratorBuilder(
    private val endpointProvider: EndpointProvider,
    private val gsonAdapterAppliers: List<GsonAdapterApplier>,
    private val networkInterceptors: ConsumerInterceptors,
    private val networkResponseAdapterFactory: NetworkResponseAdapterFactory,
) {

    fun build(): ServiceGenerator {
        val gsonBuilder = GsonBuilder().apply {
            setDateFormat("yyyy-MM-dd-HH:mm:ss")
            // Appliers run after setDateFormat, so any of them can override the format.
            gsonAdapterAppliers.forEach {
                it.apply(this)
            }
        }
        return ServiceGenerator(
            endpointProvider = endpointProvider,
            gsonBuilder = gsonBuilder,
            networkInterceptors,
            networkResponseAdapterFactory = networkResponseAdapterFactory
        ).apply { init() }
    }
}
