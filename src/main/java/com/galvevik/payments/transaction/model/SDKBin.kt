package com.galvevik.payments.transaction.model

/**
 * Data class representing a bank identification number (BIN).
 *
 * @property aBin The BIN.
 */
data class SDKBin(
    val aBin: String
)
