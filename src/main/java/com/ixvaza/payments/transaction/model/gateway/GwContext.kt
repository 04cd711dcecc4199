/*
 * Describes how a transaction runs; device, terminal capabilities and authentication entity are
 * optional, the rest required.
 */
package com.ixvaza.payments.transaction.model.gateway

data class GwContext(
    val cardHolderAuthenticationMethod: GwCardHolderAuthenticationMethod,
    val endUserInterface: GwEndUserInterface,
    val establishment: GwEstablishment,
    val device: GwDevice?,
    val terminalCapabilities: GwTerminalCapabilities?,
    val cardHolderAuthenticationEntity: CardHolderAuthenticationEntity?
) {
    /**
     * Names who performs cardholder authentication: the merchant or EMV.
     */
    enum class CardHolderAuthenticationEntity {
        ByMerchant,
        Emv
    }
}
