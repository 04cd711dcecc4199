/*
 * Stands for no configured endpoint: empty base URL, no pins, and isNull reports true.
 */
package com.ixvaza.cps.model.endpoints

import com.ixvaza.cps.model.security.SslCertificatePin

/** No endpoint configured. */
class NullEndpoint : Endpoint {
    override val endpoint: String get() = ""
    override val pinnedCertificate: List<SslCertificatePin>? get() = null
    override fun isNull(): Boolean = true
}
