package com.ixvaza.cps.model.security

/** A pin as OkHttp's CertificatePinner takes it, e.g. "sha256/AAAA...=". */
data class SslCertificatePin(val typedHash: String)
