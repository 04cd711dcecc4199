/*
 * Pairs the reader keys for track 2 data and PIN block.
 */
package com.ixvaza.payments.transaction.model.reader

import java.io.Serializable

data class ReaderKeys(val track2: ReaderKey, val pinBlock: ReaderKey): Serializable
