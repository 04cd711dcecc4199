/*
 * The cardholder verification methods a gateway request can report, including NotAuthenticated and
 * Unknown.
 */
package com.ixvaza.payments.transaction.model.gateway

enum class GwCardHolderAuthenticationMethod {
    NotAuthenticated,
    Pin,
    OfflinePin,
    ElectronicSignatureAnalysis,
    ManualSignature,
    ManualOther,
    Unknown,
    SystematicOther,
    ETicketEnvAmex
}
