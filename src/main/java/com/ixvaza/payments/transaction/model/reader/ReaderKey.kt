/*
 * Serializable wrapper around a single reader key identifier string.
 */
package com.ixvaza.payments.transaction.model.reader

import java.io.Serializable

data class ReaderKey(val id: String): Serializable
