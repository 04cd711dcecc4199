/*
 * Renders a request body as UTF-8 text by writing it into an in-memory Okio buffer, and returns
 * null if writing throws an IOException.
 */
package com.ixvaza.cps.apiclient.core

import java.io.IOException
import okhttp3.RequestBody
import okio.Buffer

fun RequestBody.readToString(): String? = try {
    val buffer = Buffer()
    this.writeTo(buffer)
    buffer.readUtf8()
} catch (e: IOException) {
    null
}
