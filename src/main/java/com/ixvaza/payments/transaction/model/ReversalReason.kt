package com.ixvaza.payments.transaction.model

/**
 * Why an approved operation is reversed; buildReversal maps each entry to GwReversal.Reason.
 */
enum class ReversalReason {
    Timeout,
    ChipDecline,
    InvalidResponse,
    ProcessorTimeout
}
