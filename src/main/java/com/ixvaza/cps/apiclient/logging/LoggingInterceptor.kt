/*
 * Logs each HTTP exchange that passes through the OkHttp chain. The request body is copied into a
 * buffer, recorded as a Request in the shared NetworkMessageLogger and written with its headers to
 * the log context, then the call proceeds. When the response has a positive content length, a
 * Response is recorded and logged the same way from a copy of the buffered body. The response
 * itself is returned unchanged. Header values named in REDACTED_HEADERS are masked in both
 * directions.
 */
package com.ixvaza.cps.apiclient.logging

import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.logger.context.LogLevel
import java.nio.charset.Charset
import okhttp3.Interceptor
import okio.Buffer

class LoggingInterceptor(private val networkMessageLogger: NetworkMessageLogger, aLogContextFactory: LogContextFactory) : Interceptor {
    private val UTF8 = Charset.forName("UTF-8")
    private val mLogger = aLogContextFactory.getLogContext(TAG, LogLevel.Info)

    private val MAX_BUFFER_SIZE = 1000000L

    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        val headers = chain.request().headers
        val body = request.body
        val bufferRequest = Buffer()
        if (body != null) {
            // OkHttp reports an unknown length as -1, which passes this check, so such bodies are
            // copied whole. A bodies of one million bytes or more is replaced by a placeholder
            // text.
            if (body.contentLength() < MAX_BUFFER_SIZE) {
                body.writeTo(bufferRequest)
            } else "body too long...".toByteArray().let {
                bufferRequest.write(it)
            }
        }

        val contentType = body?.contentType()
        // Reused for the response when it has no content type of its own.
        var charset: Charset? = if (contentType != null) contentType.charset(UTF8) else UTF8
        val requestLogs = Request(request.url.toString(), bufferRequest.clone().readString(charset!!), request.method).also {
            networkMessageLogger.log(it)
        }

        mLogger.start("Intercept ${requestLogs.url}") {

            for (i in 0 until headers.size) {
                withChild { log("with header: ${headers.name(i)} ${headerValueForLog(headers.name(i), headers.value(i))}") }
            }

            withChild { log("with body: ${requestLogs.body}") }

        }

        // Failures are logged and then rethrown, so the caller still gets the original exception.
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            mLogger.log("<-- HTTP FAILED: $e")
            throw e
        }
        val responseBody = response.body
        val responseHeaders = response.headers

        val source = responseBody?.source()
        source?.request(MAX_BUFFER_SIZE) // Buffer up to MAX_BUFFER_SIZE bytes of the body.

        // Reading a clone of the source's buffer leaves those bytes unread, so the caller can
        // still consume the body.
        val bufferResponse = source?.buffer()
        responseBody?.contentType()?.let { charset = it.charset(UTF8) }

        // Empty bodies and bodies of unknown length (-1) are neither recorded nor logged.
        if (responseBody != null && responseBody.contentLength() > 0) {
            val responseLogs= Response(response.request.url.toString(), response.code, bufferResponse?.clone()!!.readString(charset!!))
            networkMessageLogger.log(responseLogs)

            mLogger.start("Intercept ${responseLogs.url}") {
                for (i in 0 until responseHeaders.size) {
                    withChild { log("with header: ${responseHeaders.name(i)} ${headerValueForLog(responseHeaders.name(i), responseHeaders.value(i))}") }
                }

                withChild { log("with httpCode: ${responseLogs.httpCode}") }
                withChild { log("with response body: ${responseLogs.body}") }

            }
        }

        return response
    }

    /**
     * The name is lowercased before matching, so "Authorization" and "AUTHORIZATION" are both
     * masked.
     */
    private fun headerValueForLog(name: String, value: String): String =
        if (REDACTED_HEADERS.contains(name.lowercase())) "██" else value

    private companion object {
        const val TAG = "LoggingInterceptor"
        val REDACTED_HEADERS = setOf("authorization", "proxy-authorization", "cookie", "set-cookie")
    }
}
