/*
 * Lists the cardholder verification outcomes a card read can report.
 */
package com.galvevik.payments.transaction.model.reader.card

enum class SDKCvmResult {
    NO_CVM,
    SIGNATURE,
    PIN,
}
