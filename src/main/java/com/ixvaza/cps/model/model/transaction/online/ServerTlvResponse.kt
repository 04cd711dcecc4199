package com.ixvaza.cps.model.model.transaction.online

/**
 * The server's TLV for the reader, with the response TLV (tag 8A, the authorisation response
 * code) that decides the response type.
 */
class ServerTlvResponse(val tlvs: String, val responseTlv: String) {

    enum class ResponseType { Success, Declined, UnableToGoOnline, Unknown }

    val responseType: ResponseType
        get() = when (responseTlv.uppercase().removePrefix("8A02")) {
            "3030" -> ResponseType.Success          // "00"
            "5A33" -> ResponseType.UnableToGoOnline // "Z3"
            "3035" -> ResponseType.Declined         // "05"
            else -> ResponseType.Unknown
        }

    override fun toString(): String = "ServerTlvResponse(tlvs=$tlvs, responseTlv=$responseTlv)"
}
