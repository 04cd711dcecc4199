/*
 * Header constants: the content ones are full "Name: value" lines, while TOKEN is only a header
 * name.
 */
package com.ixvaza.cps.apiclient.core

object ApiHeaders {
    object ContentType {
        const val APPLICATION_VND_APIJSON = "Content-Type: application/vnd.api+json"
        const val SSE_REQUEST = "SSE_REQUEST: sse_request"
    }

    object Authentication {
        const val TOKEN = "Authorization"
    }
}
