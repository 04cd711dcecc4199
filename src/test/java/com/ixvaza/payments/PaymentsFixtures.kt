/*
 * Holds the test data shared by the payments tests: one device, reader info and chip EMV card,
 * money in a single currency, a gateway merchant and establishment, and a sale confirmation built
 * from them. The tests call startPayments first in their setup, to start PaymentsModule against a
 * gateway URL with optional reader installers. await then drives the Robolectric main looper, so
 * LiveData results posted from gateway threads reach an observer on the test thread.
 */
package com.ixvaza.payments

import android.os.Looper
import androidx.lifecycle.LiveData
import com.ixvaza.cps.apiclient.core.AuthToken
import com.ixvaza.cps.logger.Logger
import com.ixvaza.cps.model.checkout.model.bankCard.EncryptedData
import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialCurrency
import com.ixvaza.cps.model.model.reader.DeviceConnectionStrength
import com.ixvaza.cps.model.model.reader.DeviceId
import com.ixvaza.cps.model.model.reader.DeviceType
import com.ixvaza.cps.model.model.reader.NormalDevice
import com.ixvaza.cps.model.model.reader.ReaderModel
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.card.CvmResult
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.payments.transaction.configuration.ReaderModuleInstaller
import com.ixvaza.payments.transaction.core.configuration.ApiConfiguration
import com.ixvaza.payments.transaction.core.configuration.PaymentsConfiguration
import com.ixvaza.payments.transaction.core.configuration.PaymentsModule
import com.ixvaza.payments.transaction.model.AdditionalCardData
import com.ixvaza.payments.transaction.model.CardBrand
import com.ixvaza.payments.transaction.model.CardType
import com.ixvaza.payments.transaction.model.Taxes
import com.ixvaza.payments.transaction.model.gateway.GwEstablishment
import com.ixvaza.payments.transaction.model.gateway.GwMerchant
import com.ixvaza.payments.transaction.model.transaction.TransactionTotal
import com.ixvaza.payments.transaction.model.transaction.card.CardTransactionConfirmation
import com.ixvaza.reader.model.card.SupportedCardBrand
import com.ixvaza.reader.model.card.TransactionCard
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.util.TimeZone

/** Shared data and helpers of the payments tests. */
object PaymentsFixtures {
    const val TOKEN = "token-1"
    const val APP_KEY = "app-key"

    val device = NormalDevice(DeviceId("00:11:22:33:44:55"), "MPOS-1", DeviceType.Qpos, DeviceConnectionStrength(-50))
    val readerInfo = ReaderInfo("SN1", "ID1", "1.0", "H1", ReaderModel.DspreadQposBt, null)
    /**
     * The EncryptedData has a ksn, so its type is DUKPT. The card is read by chip and uses
     * signature as its CVM result.
     */
    val card = TransactionCard.Emv(
        CardReadMode.Chip, "411111******1111", "2912", "HOLDER", "201", SupportedCardBrand.VISA,
        EncryptedData("C0FFEE", ksn = "FFFF0001"), null, null, CvmResult.SIGNATURE
    )
    /**
     * Private and used only through money, so every amount in the tests is in this one currency.
     */
    private val ars = MaterialCurrency("032", "$")

    /**
     * The Int becomes a BigDecimal with scale 0, so money(1500) holds exactly 1500.
     */
    fun money(amount: Int) = BigDecimalMoney(BigDecimal(amount), ars)

    /**
     * Tax is always a zero total, so total(1500) is 1500 with 0 tax.
     */
    fun total(amount: Int) = TransactionTotal(money(amount), Taxes.Total(money(0)))

    val merchant = GwMerchant("M1", GwMerchant.Type.Aggregator, "Shop")
    val establishment = GwEstablishment(null, null, null, null, null, "Shop SA", null, null, GwEstablishment.Type.EndMerchant, null)
    val cardData = AdditionalCardData(CardBrand("VISA"), CardType.CREDIT, null)
    /**
     * The same fixed offset that the online step test passes to the processor factory.
     */
    private val timeZone = TimeZone.getTimeZone("GMT-03:00")
    private val authToken = AuthToken(TOKEN, AuthToken.Type.Bearer)

    fun saleConfirmation(refNumber: String) = CardTransactionConfirmation.Sale(
        merchant, establishment, "T1", "TERM1", false, refNumber, cardData, timeZone, authToken, applicationKey = APP_KEY
    )

    /** Starts the payments module as the SDK does, against the given gateway URL. */
    fun startPayments(url: String, readers: Set<ReaderModuleInstaller> = emptySet()) = PaymentsModule.init(
        PaymentsConfiguration.Builder().build(
            RuntimeEnvironment.getApplication(), readers, object : Logger {
                // Silent logger: it has no length limit and drops every message.
                override fun hasMessageLengthLimit() = false
                override fun log(level: Int, title: String, message: String) = Unit
            }, false, ApiConfiguration.Builder().build(url)
        )
    )

    /** Observes and runs the main looper until a value passes until (the gateway answers on other threads). */
    fun <T> LiveData<T>.await(until: (T) -> Boolean = { true }): T {
        var last: T? = null
        // observeForever delivers the current value at once if one is set, so a value already
        // present counts before the loop starts.
        observeForever { last = it }
        val end = System.currentTimeMillis() + 10_000
        // A null last makes the let yield null, and null != true, so the loop runs until a value
        // exists and until accepts it.
        while (last?.let(until) != true) {
            // Gives up after ten seconds; the failure message shows the last value seen.
            check(System.currentTimeMillis() < end) { "no value; last was $last" }
            // Idling the main looper runs the posted work, including LiveData deliveries posted
            // from gateway threads.
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets other threads make progress between polls.
            Thread.sleep(5)
        }
        // Non-null here, since the loop only exits when until returned true for a non-null last.
        return last!!
    }
}
