/*
 * Serializable postal address for gateway requests, where only the two street lines may be null.
 */
package com.ixvaza.payments.transaction.model.gateway

import java.io.Serializable

data class GwAddress(
    val addressLine1: String?,
    val addressLine2: String?,
    val city: String,
    val countryCode: String,
    val postalCode: String,
    val state: String
) : Serializable
