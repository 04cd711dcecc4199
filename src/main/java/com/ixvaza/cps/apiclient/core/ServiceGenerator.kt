/*
 * Creates Retrofit service implementations for the endpoint the EndpointProvider currently
 * returns. init() pins certificates for the endpoint's host and builds a Retrofit builder with the
 * base URL, call adapter and Gson converter. It then builds an OkHttp client with the pinner,
 * consumer interceptors and timeouts, and stores the finished Retrofit. init() must run before
 * createService(), and endpointChanged() repeats it so later services use the new endpoint.
 */
package com.ixvaza.cps.apiclient.core

import com.ixvaza.cps.apiclient.config.ConsumerInterceptors
import com.ixvaza.cps.apiclient.config.EndpointProvider
import com.ixvaza.cps.apiclient.responseAdapter.NetworkResponseAdapterFactory
import com.ixvaza.cps.model.security.SslCertificatePin
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Suppress("unused", "MemberVisibilityCanBePrivate")
class ServiceGenerator(
    private val endpointProvider: EndpointProvider,
    private val gsonBuilder: GsonBuilder,
    private val consumerInterceptors: ConsumerInterceptors,
    private val networkResponseAdapterFactory: NetworkResponseAdapterFactory,
) {

    private lateinit var certificatePinner: CertificatePinner
    /**
     * Stays null until init() runs, and createService() treats null as "not initialized".
     */
    private var retrofitBuilder: Retrofit.Builder? = null
    private lateinit var retrofit: Retrofit

    private fun createCertificatePinner(): CertificatePinner {
        val certificatePinner = CertificatePinner.Builder()
        // A null pin list adds no pins, so the built pinner enforces nothing for the host.
        getPinnedCertificates()?.forEach {
            certificatePinner.add(
                endpointProvider.provideEndpoint().url.host,
                it.typedHash
            )
        }
        return certificatePinner.build()
    }


    private fun createHttpClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder().certificatePinner(certificatePinner)

    private fun createRetrofitBuilder() = Retrofit.Builder()
        .baseUrl(getBaseUrl())
        .addCallAdapterFactory(networkResponseAdapterFactory)
        .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))

    private fun getBaseUrl(): String {
        return endpointProvider.provideEndpoint().endpoint
    }

    private fun getPinnedCertificates(): List<SslCertificatePin>? {
        return endpointProvider.provideEndpoint().pinnedCertificate
    }

    @Throws(IllegalStateException::class)
    fun <S : Any> createService(serviceClass: Class<S>): S {
        // Checks the builder rather than reading lateinit retrofit, so callers get an
        // IllegalStateException with this message.
        check(retrofitBuilder != null) { "Service generator is not initialized" }
        return retrofit.create(serviceClass)
    }

    /**
     * Rebuilds the pins, base URL and client from the current endpoint, as init() does.
     */
    fun endpointChanged() {
        init()
    }

    fun init() {
        // Order matters: the client builder reads certificatePinner, and createRetrofit()
        // dereferences retrofitBuilder with !!, so both must be assigned first.
        certificatePinner = createCertificatePinner()
        retrofitBuilder = createRetrofitBuilder()
        retrofit = createRetrofit(createHttpClientBuilder())
    }

    @Throws(IllegalStateException::class)
    inline fun <reified S : Any> createService(): S {
        return createService(S::class.java)
    }


    private fun createRetrofit(httpClient: OkHttpClient.Builder): Retrofit {

        // Interceptors are added in list order, which is the order OkHttp runs them.
        consumerInterceptors.interceptors.forEach { interceptor ->
            httpClient.addInterceptor(interceptor)
        }

        // Connect and read timeouts are each 120 seconds, taken from DEFAULT_TIMEOUT.
        httpClient.connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
        httpClient.readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
        val client = httpClient.build()

        return retrofitBuilder!!
            .client(client)
            .build()

    }

    companion object {
        const val DEFAULT_TIMEOUT = 120L
    }
}
