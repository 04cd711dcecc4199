/*
 * Builds a Retrofit service with ServiceGeneratorBuilder, as the payments services are built, and
 * points it at a JDK HttpServer on a free localhost port. The tests check how the NetworkResponse
 * adapter maps each kind of reply: a 200 becomes a parsed Item, a 204 becomes Unit, a 422 becomes
 * ApiError with its status under STATUS_KEY, a 401 becomes Authentication, and a dropped
 * connection becomes an IOFailure. The server's handlers store the request headers in seen, so the
 * tests can check what the header interceptors added. The LoggingInterceptor writes into messages.
 */
package com.ixvaza.cps.apiclient

import com.google.gson.JsonObject
import com.ixvaza.cps.apiclient.config.ConsumerInterceptors
import com.ixvaza.cps.apiclient.config.EndpointProvider
import com.ixvaza.cps.apiclient.core.DefaultNetworkErrorApiHandler
import com.ixvaza.cps.apiclient.core.HeaderInterceptor
import com.ixvaza.cps.apiclient.core.ServiceGeneratorBuilder
import com.ixvaza.cps.apiclient.logging.LoggingInterceptor
import com.ixvaza.cps.apiclient.logging.NetworkMessageLogger
import com.ixvaza.cps.apiclient.logging.Response
import com.ixvaza.cps.apiclient.responseAdapter.IOFailureReason
import com.ixvaza.cps.apiclient.responseAdapter.NetworkResponse
import com.ixvaza.cps.apiclient.responseAdapter.NetworkResponseAdapterFactory
import com.ixvaza.cps.logger.Logger
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.endpoints.RealEndpoint
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.http.GET

class ServiceGeneratorTest {
    data class Item(val name: String, val amount: Int)

    /**
     * In NetworkResponse, the first type argument is the error body type and the second is the
     * success body type.
     */
    interface Api {
        @GET("item") suspend fun item(): NetworkResponse<JsonObject, Item>
        @GET("confirm") suspend fun confirm(): NetworkResponse<JsonObject, Unit>
        @GET("reject") suspend fun reject(): NetworkResponse<JsonObject, Item>
        @GET("login") suspend fun login(): NetworkResponse<JsonObject, Item>
        @GET("drop") suspend fun drop(): NetworkResponse<JsonObject, Item>
    }

    /**
     * Overwritten by each request, so an assertion reads the headers of the last call made.
     */
    private var seen: Headers? = null
    private val messages = NetworkMessageLogger(50)
    private val logger = object : Logger {
        override fun hasMessageLengthLimit() = false
        override fun log(level: Int, title: String, message: String) {}
    }
    /**
     * Port 0 lets the OS pick a free port, which the endpoint reads back from server.address; a
     * backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun reply(path: String, code: Int, body: String) = createContext(path) { ex ->
            seen = ex.requestHeaders
            val bytes = body.toByteArray()
            // A length of -1 sends no body; a 204 must have none, and a length of 0 would instead
            // start a chunked body.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        reply("/item", 200, """{"name":"tea","amount":3}""")
        reply("/confirm", 204, "")
        reply("/reject", 422, """{"title":"bad amount"}""")
        reply("/login", 401, "")
        // Closing the exchange without response headers gives the client a dropped connection.
        createContext("/drop") { it.close() }
        // server is declared before api, so it is running and has its port when the endpoint is
        // built.
        start()
    }

    // Built as ServiceGeneratorModule builds the payments services.
    private val api = ServiceGeneratorBuilder(
        endpointProvider = object : EndpointProvider {
            override fun provideEndpoint() = RealEndpoint("http://127.0.0.1:${server.address.port}/")
        },
        gsonAdapterAppliers = emptyList(),
        networkInterceptors = ConsumerInterceptors(listOf(
            HeaderInterceptor("Authorization", "Bearer t0k"),
            HeaderInterceptor("X-AndroidSdkVersion", "1.2.3"),
            HeaderInterceptor("X-Unset"),
            LoggingInterceptor(messages, LogContextFactory(logger)),
        )),
        networkResponseAdapterFactory = NetworkResponseAdapterFactory(DefaultNetworkErrorApiHandler("Unexpected error"), STATUS_KEY),
    ).build().createService<Api>()

    /**
     * Each test instance has its own server, and stopping it frees the port.
     */
    @After fun stop() = server.stop(0)

    @Test fun successBodyArrivesParsedWithTheInterceptorsHeadersAndIsLogged() = runBlocking {
        assertEquals(NetworkResponse.Success(Item("tea", 3)), api.item())
        assertEquals("Bearer t0k", seen!!.getFirst("Authorization"))
        assertEquals("1.2.3", seen!!.getFirst("X-AndroidSdkVersion"))
        assertNull(seen!!.getFirst("X-Unset"))
        // The logged response keeps the raw body text as the server sent it.
        assertEquals("""{"name":"tea","amount":3}""", (messages.getMessages()[1] as Response).body)
        // A 204 with no body still maps to Success, with Unit as its value.
        assertEquals(NetworkResponse.Success(Unit), api.confirm())
    }

    @Test fun errorBodyArrivesWithItsStatusAnd401AsAuthentication() = runBlocking {
        val error = (api.reject() as NetworkResponse.Error.ApiError).error
        // Worked example: the 422 reply body has only "title", and the adapter adds 422 under
        // STATUS_KEY.
        assertEquals(422, error[STATUS_KEY].asInt)
        assertEquals("bad amount", error["title"].asString)
        // A 401 maps to its own Authentication case and not to ApiError.
        assertTrue(api.login() is NetworkResponse.Error.Authentication)
    }

    @Test fun droppedConnectionArrivesAsIOFailure() = runBlocking {
        assertEquals(IOFailureReason.ConnectionError, (api.drop() as NetworkResponse.Error.IOFailure).reason)
    }

    private companion object {
        const val STATUS_KEY = "com.trasactionSdk.STATUS_CODE"
    }
}
