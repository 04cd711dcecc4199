/*
 * Describes a card transaction awaiting confirmation, with the merchant, establishment, terminal,
 * reference, card data, auth token and time zone shared by the nested Sale, Cancel and Refund
 * kinds. Each kind takes its own constructor parameters and passes the shared ones up to the
 * sealed base, turning fallbackEnabled into isFallback. Cancel and Refund add a parent reference
 * number, while Sale adds installments, a payment plan and an updated amount. All are
 * Serializable, so Java serialization of an instance also needs every non-null field value to be
 * serializable.
 */
package com.ixvaza.payments.transaction.model.transaction.card

import com.ixvaza.cps.apiclient.core.AuthToken
import com.ixvaza.cps.model.model.AccountType
import com.ixvaza.payments.transaction.model.AdditionalCardData
import com.ixvaza.payments.transaction.model.gateway.GwEstablishment
import com.ixvaza.payments.transaction.model.gateway.GwMerchant
import java.io.Serializable
import java.math.BigDecimal
import java.util.TimeZone

/**
 * Sealed base holding the fields shared by every confirmation kind; the nested subclasses always
 * pass every argument, so the defaults here do not take effect for them.
 */
sealed class CardTransactionConfirmation(
    val merchant: GwMerchant,
    val establishment: GwEstablishment,
    val ticketNumber: String,
    val terminalId: String,
    val refNumber: String,
    val additionalCardData: AdditionalCardData,
    val authToken: AuthToken,
    val timeZone: TimeZone,
    val isFallback: Boolean = false,
    val externalData: String? = null,
    val accountType: AccountType? = null,
    val applicationKey: String,
): Serializable{
    /**
     * Sale confirmation; installments defaults to 1, and paymentPlan and updatedAmount default to
     * null. Its parameter order differs from Cancel and Refund, so positional calls must follow
     * this list.
     */
    class Sale(
        merchant: GwMerchant,
        establishment: GwEstablishment,
        ticketNumber: String,
        terminalId: String,
        fallbackEnabled: Boolean,
        refNumber: String,
        additionalCardData: AdditionalCardData,
        timeZone: TimeZone,
        authToken: AuthToken,
        val installments: Int = 1,
        val paymentPlan: String? = null,
        externalData: String? = null,
        val updatedAmount: BigDecimal? = null,
        accountType: AccountType? = null,
        applicationKey: String
    ) : CardTransactionConfirmation(
        merchant = merchant,
        establishment = establishment,
        ticketNumber = ticketNumber,
        terminalId = terminalId,
        refNumber = refNumber,
        additionalCardData = additionalCardData,
        authToken = authToken,
        timeZone = timeZone,
        isFallback = fallbackEnabled,
        externalData = externalData,
        accountType = accountType,
        applicationKey = applicationKey,
    )

    /**
     * Cancel confirmation that refers to the original transaction by parentRefNumber; here
     * parentRefNumber comes before authToken, and timeZone comes after it, unlike in Refund.
     */
    class Cancel(
        merchant: GwMerchant,
        establishment: GwEstablishment,
        ticketNumber: String,
        terminalId: String,
        fallbackEnabled: Boolean,
        refNumber: String,
        additionalCardData: AdditionalCardData,
        val parentRefNumber: String,
        authToken: AuthToken,
        timeZone: TimeZone,
        externalData: String? = null,
        accountType: AccountType? = null,
        applicationKey: String
    ) : CardTransactionConfirmation(
        merchant = merchant,
        establishment = establishment,
        ticketNumber = ticketNumber,
        terminalId = terminalId,
        refNumber = refNumber,
        additionalCardData = additionalCardData,
        authToken = authToken,
        timeZone = timeZone,
        isFallback = fallbackEnabled,
        externalData = externalData,
        accountType = accountType,
        applicationKey = applicationKey
    )

    /**
     * Refund confirmation; timeZone comes before parentRefNumber, which comes before authToken, so
     * a positional call written for Cancel would not match.
     */
    class Refund(
        merchant: GwMerchant,
        establishment: GwEstablishment,
        ticketNumber: String,
        terminalId: String,
        fallbackEnabled: Boolean,
        refNumber: String,
        additionalCardData: AdditionalCardData,
        timeZone: TimeZone,
        val parentRefNumber: String,
        authToken: AuthToken,
        externalData: String? = null,
        accountType: AccountType? = null,
        applicationKey: String
    ) : CardTransactionConfirmation(
        merchant = merchant,
        establishment = establishment,
        ticketNumber = ticketNumber,
        terminalId = terminalId,
        refNumber = refNumber,
        additionalCardData = additionalCardData,
        authToken = authToken,
        timeZone = timeZone,
        isFallback = fallbackEnabled,
        externalData = externalData,
        accountType = accountType,
        applicationKey = applicationKey
    ) {
            // Prints only merchant, establishment and ticketNumber, leaving out the card data,
            // auth token and other fields; Sale and Cancel keep the default Object toString.
            override fun toString(): String {
                return "${Refund::class.simpleName}(merchant=$merchant,establishment=${establishment},ticketNumber=$ticketNumber " +
                    ")"
            }
    }
}
