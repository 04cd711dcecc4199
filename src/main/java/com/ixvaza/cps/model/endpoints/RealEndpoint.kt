/*
 * Holds a given base URL and optional certificate pins; isNull always reports false.
 */
package com.ixvaza.cps.model.endpoints

import com.ixvaza.cps.model.security.SslCertificatePin

data class RealEndpoint(
    override val endpoint: String,
    override val pinnedCertificate: List<SslCertificatePin>? = null
) : Endpoint {
    override fun isNull(): Boolean = false
}
