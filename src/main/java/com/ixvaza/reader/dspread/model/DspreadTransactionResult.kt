/*
 * Outcomes of a reader transaction, from Approved and Declined to card, app and device failures. A
 * when over them must cover all twenty-two entries.
 */
package com.ixvaza.reader.dspread.model

enum class DspreadTransactionResult {
    Approved,
    Terminated,
    Declined,
    Cancel,
    CapkFail,
    NotIcc,
    SelectAppFail,
    DeviceError,
    CardNotSupported,
    MissingMandatoryData,
    CardBlockedOrNoEmvApps,
    InvalidIccData,
    Fallback,
    NfcTerminated,
    CardRemoved,
    TradeLogFull,
    TransactionNotAllowedAmountExceed,
    ContactlessTransactionNotAllow,
    TransTokenInvalid,
    CardBlocked,
    AppBlocked,
    MultipleCards
}
