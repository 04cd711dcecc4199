/*
 * Ways a reader can take a card: magnetic swipe, chip or NFC.
 */
package com.galvevik.payments.transaction.model.reader

enum class SDKCardReadMode {
    Swipe,
    Chip,
    Nfc,
}
