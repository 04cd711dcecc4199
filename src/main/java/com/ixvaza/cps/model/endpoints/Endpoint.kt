/*
 * Describes a server base URL with optional certificate pins; url parses endpoint on every access.
 */
package com.ixvaza.cps.model.endpoints

import com.ixvaza.cps.model.security.SslCertificatePin
import java.net.URL

interface Endpoint {
    /** The base URL. */
    val endpoint: String
    val url: URL get() = URL(endpoint)
    val pinnedCertificate: List<SslCertificatePin>?
    fun isNull(): Boolean
}
