/*
 * How the card was read: magnetic-stripe swipe, chip or contactless NFC.
 */
package com.ixvaza.cps.model.model.transaction

enum class CardReadMode { Swipe, Chip, Nfc }
