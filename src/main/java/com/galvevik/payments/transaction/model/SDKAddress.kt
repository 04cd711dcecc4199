package com.galvevik.payments.transaction.model

/**
 * Data class representing an address.
 *
 * @property addressLine1 The first line of the address.
 * @property addressLine2 The second line of the address.
 * @property city The city.
 * @property countryCode The country code.
 * @property postalCode The postal code.
 * @property state The state.
 */
data class SDKAddress(
    val addressLine1: String?,
    val addressLine2: String?,
    val city: String,
    val countryCode: String,
    val postalCode: String,
    val state: String
)
