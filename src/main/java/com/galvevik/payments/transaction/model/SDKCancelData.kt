package com.galvevik.payments.transaction.model

/**
 * Data class holding cancel data.
 *
 * @property authorizationCode The authorization code.
 */
data class SDKCancelData(
    val authorizationCode: String?
)
