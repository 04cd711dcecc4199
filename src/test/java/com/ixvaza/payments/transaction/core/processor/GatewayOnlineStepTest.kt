package com.ixvaza.payments.transaction.core.processor

import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.model.transaction.online.ReaderResponse
import com.ixvaza.cps.services.core.TokenHolder
import com.ixvaza.cps.utils.general.versionmanager.Version
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.payments.PaymentsFixtures.APP_KEY
import com.ixvaza.payments.PaymentsFixtures.TOKEN
import com.ixvaza.payments.PaymentsFixtures.await
import com.ixvaza.payments.PaymentsFixtures.card
import com.ixvaza.payments.PaymentsFixtures.cardData
import com.ixvaza.payments.PaymentsFixtures.device
import com.ixvaza.payments.PaymentsFixtures.establishment
import com.ixvaza.payments.PaymentsFixtures.merchant
import com.ixvaza.payments.PaymentsFixtures.readerInfo
import com.ixvaza.payments.PaymentsFixtures.saleConfirmation
import com.ixvaza.payments.PaymentsFixtures.startPayments
import com.ixvaza.payments.PaymentsFixtures.total
import com.ixvaza.payments.transaction.core.configuration.PaymentsModule
import com.ixvaza.payments.transaction.core.koinDI.PaymentsModuleKoinContext
import com.ixvaza.payments.transaction.core.processor.gateway.GatewayTransactionData
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader
import com.ixvaza.payments.transaction.core.transaction.card.step.onlineProcess.OnlineProcessCompletedSuccessfully
import com.ixvaza.payments.transaction.core.transaction.card.step.onlineProcess.OnlineProcessError
import com.ixvaza.payments.transaction.core.transaction.card.step.onlineProcess.OnlineProcessStep
import com.ixvaza.payments.transaction.model.TransactionProcessorError
import com.ixvaza.payments.transaction.model.gateway.GwCancelResponse
import com.ixvaza.payments.transaction.model.gateway.GwPaymentPlan
import com.ixvaza.payments.transaction.model.gateway.GwRefundResponse
import com.ixvaza.payments.transaction.model.gateway.GwSaleResponse
import com.ixvaza.reader.model.ReaderResult
import com.ixvaza.reader.model.configuration.ReaderConfiguration
import com.ixvaza.reader.reader.Reader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gateway.GatewayStandIn
import java.lang.reflect.Proxy
import java.util.TimeZone

/** The online step of card transactions against the gateway stand-in, through the processors the payments Koin modules build. */
@RunWith(RobolectricTestRunner::class)
class GatewayOnlineStepTest {
    /**
     * Built with the same TOKEN that start gives the token holder, so both share one token value.
     */
    private val standIn = GatewayStandIn(TOKEN)
    private lateinit var factory: TransactionProcessorFactory
    private lateinit var tokenHolder: TokenHolder
    private lateinit var logContextFactory: LogContextFactory

    @Before
    fun start() {
        // start() returns the URL the payments module and its processors are pointed at.
        startPayments(standIn.start())
        val koin = PaymentsModuleKoinContext.koinApp!!.koin
        // These come from the container the payments module built, so removing the token here
        // reaches the processors the factory creates.
        factory = koin.get()
        tokenHolder = koin.get()
        logContextFactory = koin.get()
        // Every test starts with the app token set; requestWithoutTokenIsRefused removes it.
        tokenHolder.setAppToken(TOKEN)
    }

    @After
    fun stop() {
        PaymentsModule.release()
        standIn.stop()
    }

    /**
     * A sale of total(1500). ref is the key the tests later pass to standIn.approved.
     */
    private fun sale(ref: String) = GatewayTransactionData.Sale(
        total(1500), merchant, establishment, "T1", "TERM1", ref, cardData, false, GwPaymentPlan(1, null), null, null, APP_KEY
    )

    /**
     * create is typed only by the data, so the cast picks the response type the caller expects.
     * Because of erasure the cast is unchecked, and a wrong T fails only where a value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> processor(data: GatewayTransactionData) =
        factory.create(data, TimeZone.getTimeZone("GMT-03:00")) as TransactionProcessor<T>

    /**
     * Skips Loading emissions and returns the first other Operation, Success or Error.
     */
    private fun <T> TransactionProcessor<T>.processCard() = process(card, device, readerInfo).await { it !is Operation.Loading }

    /** Runs a sale's online step with a card that approves or declines the gateway's answer; returns the result and what the reader got. */
    private fun onlineSale(ref: String, cardApproves: Boolean): Pair<Operation<OnlineProcessError, OnlineProcessCompletedSuccessfully<GwSaleResponse, *>>, ReaderResponse?> {
        // Set by the MustGoOnline callback to the response the step sends toward the card; stays
        // null if the step never gets that far.
        var toReader: ReaderResponse? = null
        // The same version goes into MustGoOnline and into the card's decision.
        val version = Version(1)
        val mustGoOnline = ReaderResult.MustGoOnline(version, card) { response ->
            toReader = response
            // The card's verdict on the gateway answer comes back as a LiveData that already holds
            // Success, so the step goes on without waiting.
            MutableLiveData(Operation.Success(if (cardApproves) ReaderResult.CardDecision.Approved(version, card) else ReaderResult.CardDecision.Declined(version)))
        }
        // A dynamic proxy implements Reader. getDevice returns the fixture device, and any other
        // call throws IllegalStateException.
        val reader = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Reader::class.java)) { _, method, _ ->
            if (method.name == "getDevice") device else error("not used")
        } as Reader
        // Besides the processor and the reader, the step gets the online-required result, the
        // reader info, a confirmation with the same reference, and the log context factory from
        // Koin.
        val step = OnlineProcessStep(
            processor<GwSaleResponse>(sale(ref)), ConfigurableReader(reader, ReaderConfiguration.Builder().build()),
            mustGoOnline, readerInfo, saleConfirmation(ref), logContextFactory
        )
        // The pair is built after await returns, so toReader is read once the step's result is in.
        return step.process().await { it !is Operation.Loading } to toReader
    }

    @Test
    fun approvedSaleCarriesTheGatewaysCodeAndTlvAndIsConfirmed() {
        val (result, toReader) = onlineSale("S1", cardApproves = true)

        val approved = standIn.approved("S1")!!
        val response = (result as Operation.Success).value.transactionResult
        assertEquals(approved.authorizationCode, response.authorizationCode)
        // The step gives the card the same TLV string that the processor's response carries.
        assertEquals(response.tlvs, toReader!!.serverResponse.tlvs)
        // 8906 is the same prefix CardTransactionImplTest expects before the hex of the
        // authorization code.
        assertTrue(response.tlvs!!.startsWith("8906") && toReader!!.isApproved)
        // Once the card approves, the sale is confirmed with the gateway.
        assertTrue(approved.confirmed)
    }

    @Test
    fun cardDeclineAfterApprovalReversesTheSale() {
        val (result, _) = onlineSale("S2", cardApproves = false)

        // A card decline after the gateway approved shows up as OnlineProcessError.Other with
        // reason OfflineDeclined, not as a gateway decline.
        val error = (result as Operation.Error).error as OnlineProcessError.Other
        assertEquals(OnlineProcessError.Other.Reason.OfflineDeclined, error.reason)
        assertTrue(standIn.approved("S2")!!.reversed)
    }

    @Test
    fun refundAndCancelNeedASaleTheGatewayApproved() {
        // Approves S3 first, so the refund below has a sale to point to.
        onlineSale("S3", cardApproves = true)

        val refund = processor<GwRefundResponse>(
            GatewayTransactionData.Refund(total(1000), merchant, establishment, "T2", "TERM1", "R3", cardData, false, "S3", null, null, APP_KEY)
        ).processCard()
        // A refund's authorization code sits under data, whereas a sale's sits under
        // transactionResult.
        assertEquals(standIn.approved("R3")!!.authorizationCode, (refund as Operation.Success).value.data.authorizationCode)

        val cancel = processor<GwCancelResponse>(
            GatewayTransactionData.Cancel(total(1500), merchant, establishment, "T3", "TERM1", "C4", cardData, false, "NEVER-SOLD", null, null, APP_KEY)
        ).processCard()
        val declined = (cancel as Operation.Error).error as TransactionProcessorError.OnlineDeclined
        // processorCode holds the gateway's code. The reader response gets the decline TLV, the
        // value that OnlineResultRulesTest maps to Declined.
        assertEquals("25", declined.processorCode)
        assertEquals("8A023035", declined.readerResponse.serverResponse.responseTlv)
    }

    @Test
    fun requestWithoutTokenIsRefused() {
        // Removing the token from the shared holder makes the processor's request go out without
        // one.
        tokenHolder.removeToken()

        val result = processor<GwSaleResponse>(sale("S5")).processCard()

        assertTrue((result as Operation.Error).error is TransactionProcessorError.Unauthorized)
    }
}
