package com.galvevik.payments.transaction.model

/**
 * Data class representing an authentication token.
 *
 * @property token The authentication token.
 */
data class SDKAuthenticationToken(
    val token: String
) {
    init {
        // Only empty is rejected; a whitespace-only token still passes.
        require(token.isNotEmpty()) { "authentication token can't be empty. Use a valid token" }
    }
}
