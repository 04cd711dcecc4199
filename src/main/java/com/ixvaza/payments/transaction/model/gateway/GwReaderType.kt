/*
 * The reader models. GwTerminalCapabilities treats every one except Phone as a card reader.
 */
package com.ixvaza.payments.transaction.model.gateway

enum class GwReaderType {
    QposBt,
    QposMini,
    QposCute,
    AlbeLor,
    UrovoSmartPos,
    Phone
}
