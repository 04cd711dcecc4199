/*
 * Gson-serialized record of an outgoing call. The constant field written as "type" tells requests
 * apart from responses in the shared message list.
 */
package com.ixvaza.cps.apiclient.logging

import com.google.gson.annotations.SerializedName

data class Request(
        @SerializedName("url")
        override val url: String,
        @SerializedName("body")
        val body: String,
        @SerializedName("method")
        val method: String,


        ) : NetworkMessage {
    @SerializedName("type")
    val type: String = "Request"
}
