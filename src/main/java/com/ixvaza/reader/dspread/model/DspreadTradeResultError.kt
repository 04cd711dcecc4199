/*
 * Result codes of a card read, with None listed among the error cases.
 */
package com.ixvaza.reader.dspread.model

enum class DspreadTradeResultError {
    BadSwipe,
    NotIcc,
    NoResponse,
    None,
    NfcDeclined,
    Terminated,
    TryAgain,
    Other,
    TryAnotherInterface,
    CardNotSupport,
    PleaseSeePhone
}
