/*
 * Lists the categories of failure a reader operation can report.
 */
package com.ixvaza.reader.model.operation

/**
 * Only HardwareCanceled and NfcTryAgain set message, and every other constant leaves it null.
 * ReaderOperationUtils builds its default text from the constant's name, not from this property.
 */
enum class ReaderErrorType(val message: String? = null) {
    InvalidDeviceConnectionInterface,
    GetInfoError,
    ReaderTransactionRequestNotSupported,
    SwipeError,
    EmvError,
    NfcError,
    EmvErrorMustReverseTx,
    EmvApprovedOffline,
    EmvTxRefused,
    Other,
    ConfigurationInvalid,
    ConfigurationError,
    ConnectionError,
    ReadError,
    NfcDenied,
    InvalidEmvApp,
    EmvReadError,
    EmvCardBlocked,
    FallbackRequired,
    Terminated,
    EmvDeclined,
    SoftwareCanceled,
    HardwareCanceled(message = "Cancelled"),
    Timeout,
    InvalidOperationForCurrentState,
    ReaderBusy,
    MustRemoveCard,
    CardMustBeInserted,
    ApprovedByReaderButDeclinedOnline,
    PinNotSupported,
    NfcTryAgain(message = "Refer to payment device"),
    DecimalNotSupported,
    TryAnotherInterface,
    CardNotSupport,
    PleaseSeePhone
}
