package com.galvevik.payments.transaction.model

import com.galvevik.payments.transaction.model.reader.card.SDKAdditionalCardData
import java.math.BigDecimal
import java.util.TimeZone

/**
 * Sealed class representing a confirmation for various transaction types.
 *
 * @property merchant The merchant information.
 * @property establishment The establishment information.
 * @property ticketNumber The ticket number.
 * @property terminalId The terminal ID.
 * @property refNumber The reference number.
 * @property additionalCardData The additional card data.
 * @property authToken The authentication token.
 * @property timeZone The time zone.
 * @property fallbackEnabled True if fallback is enabled, false otherwise.
 * @property externalData The external data.
 * @property accountType The account type.
 * @property applicationKey The application key.
 */
sealed class SDKConfirmation private constructor(
    val merchant: SDKMerchant,
    val establishment: SDKEstablishment,
    val ticketNumber: String,
    val terminalId: String,
    val refNumber: String,
    val additionalCardData: SDKAdditionalCardData,
    val authToken: SDKAuthenticationToken,
    val timeZone: TimeZone,
    val fallbackEnabled: Boolean = false,
    val externalData: String? = null,
    val accountType: SDKAccountType?,
    val applicationKey: String
) {

    /**
     * Class representing a sale confirmation.
     *
     * @property installments The number of installments.
     * @property paymentPlan The payment plan.
     * @property updatedAmount The updated amount.
     */
    class Sale(
        merchant: SDKMerchant,
        establishment: SDKEstablishment,
        ticketNumber: String,
        terminalId: String,
        fallbackEnabled: Boolean,
        refNumber: String,
        additionalCardData: SDKAdditionalCardData,
        timeZone: TimeZone,
        authToken: SDKAuthenticationToken,
        val installments: Int = 1,
        val paymentPlan: String? = null,
        externalData: String? = null,
        val updatedAmount: BigDecimal? = null,
        accountType: SDKAccountType? = null,
        applicationKey: String
    ) :
        SDKConfirmation(
            merchant, establishment, ticketNumber, terminalId, refNumber, additionalCardData,
            authToken, timeZone, fallbackEnabled, externalData, accountType,
            applicationKey
        )

    /**
     * Class representing a cancel confirmation.
     *
     * @property parentRefNumber The parent reference number (required).
     */
    class Cancel(
        merchant: SDKMerchant,
        establishment: SDKEstablishment,
        ticketNumber: String,
        terminalId: String,
        fallbackEnabled: Boolean,
        refNumber: String,
        additionalCardData: SDKAdditionalCardData,
        val parentRefNumber: String,
        authToken: SDKAuthenticationToken,
        timeZone: TimeZone,
        externalData: String? = null,
        accountType: SDKAccountType? = null,
        applicationKey: String
    ) : SDKConfirmation(
        merchant, establishment, ticketNumber, terminalId, refNumber, additionalCardData,
        authToken, timeZone, fallbackEnabled, externalData, accountType,
        applicationKey
    )

    /**
     * Class representing a refund confirmation.
     *
     * @property parentRefNumber The parent reference number.
     */
    class Refund(
        merchant: SDKMerchant,
        establishment: SDKEstablishment,
        ticketNumber: String,
        terminalId: String,
        fallbackEnabled: Boolean,
        refNumber: String,
        additionalCardData: SDKAdditionalCardData,
        timeZone: TimeZone,
        val parentRefNumber: String,
        authToken: SDKAuthenticationToken,
        externalData: String? = null,
        accountType: SDKAccountType? = null,
        applicationKey: String
    ) : SDKConfirmation(
        merchant, establishment, ticketNumber, terminalId, refNumber, additionalCardData,
        authToken, timeZone, fallbackEnabled, externalData, accountType,
        applicationKey
    )
}
