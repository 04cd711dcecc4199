/*
 * Gson-serialized record of a received reply, holding its status code and decoded body, with
 * "type" fixed to "Response".
 */
package com.ixvaza.cps.apiclient.logging

import com.google.gson.annotations.SerializedName

data class Response(
    @SerializedName("url")
    override val url: String,
    @SerializedName("httpCode")
    val httpCode: Int,
    @SerializedName("body")
    val body: String) : NetworkMessage {
    @SerializedName("type")
    val type: String = "Response"
}
