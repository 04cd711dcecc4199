package com.galvevik.payments.transaction

import com.dspread.xpos.QPOSService
import com.galvevik.payments.transaction.SdkFixtures.TOKEN
import com.galvevik.payments.transaction.SdkFixtures.bundle
import com.galvevik.payments.transaction.SdkFixtures.cancelConfirmation
import com.galvevik.payments.transaction.SdkFixtures.configure
import com.galvevik.payments.transaction.SdkFixtures.presentWhenWaiting
import com.galvevik.payments.transaction.SdkFixtures.qposCard
import com.galvevik.payments.transaction.SdkFixtures.qposMini
import com.galvevik.payments.transaction.SdkFixtures.refundConfirmation
import com.galvevik.payments.transaction.SdkFixtures.saleConfirmation
import com.galvevik.payments.transaction.SdkFixtures.scanConfiguredReader
import com.galvevik.payments.transaction.configuration.SDKPayments
import com.galvevik.payments.transaction.configuration.SDKPaymentsConfiguration
import com.galvevik.payments.transaction.logger.SDKLogger
import com.galvevik.payments.transaction.model.SDKTransactionError
import com.galvevik.payments.transaction.model.SDKTransactionState
import com.galvevik.payments.transaction.model.SDKTransactionState.ConfirmTransaction
import com.galvevik.payments.transaction.model.SDKTransactionState.TransactionApproved
import com.galvevik.payments.transaction.model.SDKTransactionType
import com.galvevik.payments.transaction.model.reader.SDKDevice
import com.galvevik.payments.transaction.model.reader.SDKReaderState
import com.galvevik.payments.transaction.model.reader.SDKSwipePinDecider
import com.galvevik.payments.transaction.model.reader.card.SDKTransactionCard
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorError
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorState
import com.ixvaza.reader.qpos.SDKQposReader
import java.math.BigDecimal
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.gateway.GatewayStandIn

/**
 * Refund, cancel, the caller's logger and swipe PIN decider, and the mistakes the SDK reports, through its public calls
 * with the Qpos reader and gateway stand-ins (sales and configuration that succeeds: QposSaleTest).
 */
@RunWith(RobolectricTestRunner::class)
class SDKTransactionJobsTest {
    /**
     * Built with TOKEN, the token that the fixtures' confirmations carry by default; JUnit makes a
     * new instance per test, so each test sees only its own approvals.
     */
    private val gateway = GatewayStandIn(TOKEN)
    /**
     * Switched on in start; tests present cards on it through presentWhenWaiting.
     */
    private lateinit var qpos: QPOSService
    /**
     * The callbacks run on SDK threads while the test thread reads, hence a copy-on-write list.
     */
    private val logLines = CopyOnWriteArrayList<String>()
    /**
     * Service codes of the swiped cards the decider was asked about; nullable because serviceCode
     * is a String?.
     */
    private val pinAskedFor = CopyOnWriteArrayList<String?>()
    private lateinit var reader: SDKDevice

    @Before
    fun start() {
        // Reported as hardware 2.0; the EMV test's expected error message names this model and
        // hardware.
        qpos = qposMini()
        // The Qpos installer is the only reader family given to build, so every reader in these
        // tests goes through the Qpos plugin.
        SDKPayments.init(
            SDKPaymentsConfiguration.Builder()
                .setLogger(object : SDKLogger {
                    override fun log(tag: String, message: String, level: SDKLogger.LogLevel) {
                        // The level is dropped and lines become "tag: message";
                        // callersLoggerReceivesTheSdkLogLines matches prefixes in this format.
                        logLines.add("$tag: $message")
                    }
                })
                // Asks for a PIN for every swiped card
                .setSwipePinDecider(object : SDKSwipePinDecider {
                    override fun decide(card: SDKTransactionCard.Magnetic, decision: (Boolean) -> Unit) {
                        // Records the card before answering, so a test can check which cards
                        // reached the decider.
                        pinAskedFor.add(card.serviceCode)
                        // Answers at once on the calling thread.
                        decision(true)
                    }
                })
                .build(RuntimeEnvironment.getApplication(), gateway.start(), setOf(SDKQposReader.getInstaller()))
        )
        // Runs after init because the scan goes through the SDK's scan service.
        reader = scanConfiguredReader()
    }

    @After
    fun stop() {
        // Undoes init so that the next test's start can call init again.
        SDKPayments.release()
        gateway.stop()
    }

    /** A transaction of the type and ARS amount, started on the reader, with the card presented. */
    private fun transaction(type: SDKTransactionType, amount: String, card: QPOSService.Card = qposCard(QPOSService.Card.Entry.TAP)) =
        SdkTransaction(type).start(reader, amount).also { qpos.presentWhenWaiting(card) }

    /**
     * The cast is the assertion: a declined or failed sale ends in a ClassCastException.
     */
    private fun approvedSale(ref: String) =
        transaction(SDKTransactionType.Sale, "15.00").confirmSale(saleConfirmation(ref)) as TransactionApproved.Sale

    @Test
    fun refundAndCancelOfAnApprovedSaleAreApproved() {
        // The sale is 15.00, and the refund of 5.00 and the cancel of 10.00 below both name S1 as
        // their parent.
        approvedSale("S1")

        val refund = transaction(SDKTransactionType.Refund, "5.00").confirm {
            (it as ConfirmTransaction.Refund).confirm(refundConfirmation("R1", "S1"))
        } as TransactionApproved.Refund
        val cancel = transaction(SDKTransactionType.Cancel, "10.00").confirm {
            (it as ConfirmTransaction.Cancel).confirm(cancelConfirmation("C1", "S1"))
        } as TransactionApproved.Cancel

        // The SDK must pass on the authorization code that the gateway issued for R1.
        assertEquals(gateway.approved("R1")!!.authorizationCode, refund.refundData.authorizationCode)
        assertEquals(gateway.approved("C1")!!.authorizationCode, cancel.cancelData.authorizationCode)
        assertEquals("S1", cancel.confirmation.parentRefNumber)
        // Both operations went through the gateway's confirmation step, not just its approval.
        assertTrue(gateway.approved("R1")!!.confirmed && gateway.approved("C1")!!.confirmed)
        // Worked example: 15.00 - 5.00 - 10.00 = 0, so nothing of S1 is left to refund or cancel.
        assertEquals(0, gateway.approved("S1")!!.remaining.signum())
    }

    @Test
    fun refundOfASaleTheGatewayNeverApprovedIsDeclined() {
        // S9 was never sold, so the gateway has no parent sale and declines the refund.
        val declined = transaction(SDKTransactionType.Refund, "5.00").confirm {
            (it as ConfirmTransaction.Refund).confirm(refundConfirmation("R1", "S9"))
        } as SDKTransactionState.RecoverableError

        // error.toString() is the failure message, so a wrong error type shows up in the test
        // report.
        assertTrue(declined.error.toString(), declined.error is SDKTransactionError.TransactionResult.Declined)
        // A declined refund leaves nothing stored under its reference.
        assertNull(gateway.approved("R1"))
    }

    @Test
    fun callersLoggerReceivesTheSdkLogLines() {
        // A full sale makes both the SDK states and the payments core write lines.
        approvedSale("S1")

        // The SDK's own states and the payments core below it both log through the caller's logger
        assertTrue(logLines.any { it.startsWith("SDKTransactionState: Sale") && "Confirm" in it })
        assertTrue(logLines.any { it.startsWith("OnlineProcessStep: Completed") })
        // The tapped card's number reaches no line: card data goes through the masked sensitive logging
        assertTrue(logLines.none { "4761739001010119" in it })
    }

    // Service code 101: the SDK's default decider asks for no PIN; the caller's asks for one
    @Test
    fun callersSwipePinDeciderDecidesTheSwipePin() {
        val approved = transaction(SDKTransactionType.Sale, "15.00", qposCard(QPOSService.Card.Entry.SWIPE, "101", pin = "4321"))
            .confirmSale(saleConfirmation("S1")) as TransactionApproved.Sale

        // The decider was asked exactly once, and with the swiped card's service code.
        assertEquals(listOf("101"), pinAskedFor)
        // The decider answered true, so the SDK reads the PIN and marks it provided.
        assertTrue((approved.cardData as SDKTransactionCard.Magnetic).pinProvided)
    }

    @Test
    fun negativeUpdatedAmountIsAnInvalidParameterTheMerchantCanCorrect() {
        val sale = transaction(SDKTransactionType.Sale, "15.00")
        // The updated amount is checked before anything reaches the gateway.
        val error = sale.confirmSale(saleConfirmation("S1", updatedAmount = BigDecimal("-1"))) as SDKTransactionState.RecoverableError
        assertEquals("Updated amount must not be negative", (error.error as SDKTransactionError.InvalidParameter).message)
        // Nothing was approved under S1, which is why the retry below can reuse that reference.
        assertNull(gateway.approved("S1"))

        // recover sends the transaction back to ConfirmTransaction.Sale with the card already
        // read.
        error.recover()
        // The retry reuses reference S1 and leaves the amount unchanged.
        sale.await { sale.states.last() as? ConfirmTransaction.Sale }.confirm(saleConfirmation("S1"))

        sale.await { sale.states.last() as? TransactionApproved.Sale }
        // The gateway approved and confirmed the retried sale.
        assertTrue(gateway.approved("S1")!!.confirmed)
    }

    // The Qpos family's configuration succeeds in QposSaleTest
    @Test
    fun firmwareBundleForAnotherModelIsAnInvalidConfiguration() {
        // The manifest's software version differs from the connected reader's model, so the bundle
        // does not match the reader.
        val firmware = SDKQposReader.ConfigurationFactory.qposFirmwareFiles(bundle(
            """{"configType": "FIRMWARE", "configFormat": "FIRMWARE_FILE", "hardwareVersion": "2.0",
                "softwareVersion": "DspreadAlbeLor", "files": {"FIRMWARE_ASC": "fw.asc"}}""",
            "fw.asc" to "F".repeat(100)
        ))

        // With one set of files there is nothing left to recover to, so configure stops at this
        // error.
        val error = (configure(reader, firmware) as SDKReaderConfiguratorState.RecoverableError).error
        assertTrue(error.toString(), error is SDKReaderConfiguratorError.InvalidConfiguration)
    }

    // The EMV configurators let the bundle lookup fail; the reader reports it and stays idle. The merchant recovers
    // from the binary bundle's error with an XML one
    @Test
    fun emvBundlesForAnotherModelAreAnInvalidConfiguration() {
        // A manifest template: the first %s takes the format, the second takes the files map.
        val entry = """{"configType": "EMV_CONFIGURATION", "configFormat": "%s", "hardwareVersion": "2.0",
            "softwareVersion": "DspreadQposCute", "files": {%s}}"""
        // Separate zip names keep the second bundle from overwriting the first in filesDir before
        // configure reads it.
        val bin = SDKQposReader.ConfigurationFactory.qposEmvBinFiles(bundle(
            entry.format("APPCAPKPAIR", """"EMV_CONFIG": "a.bin", "CA_KEYS": "c.bin""""), "a.bin" to "9F06", "c.bin" to "9F06", name = "bin.zip"
        ))
        val xml = SDKQposReader.ConfigurationFactory.qposEmvXmlFile(bundle(
            entry.format("XML_FILE", """"XML_FULL": "emv.xml""""), "emv.xml" to "<emv/>", name = "xml.zip"
        ))
        val configStates = CopyOnWriteArrayList<SDKReaderConfiguratorState>()
        val readerStates = CopyOnWriteArrayList<SDKReaderState>()
        // configure hands in bin first, recovers from its error because xml is left, hands in xml,
        // and stops at the second error.
        configure(reader, bin, xml, readerStates = readerStates, configStates = configStates)

        val errors = configStates.filterIsInstance<SDKReaderConfiguratorState.RecoverableError>().map { it.error }
        // One error for each bundle, and no more.
        assertEquals(errors.toString(), 2, errors.size)
        // zip pairs the errors in the order they came with the formats in the order the bundles
        // were handed in.
        listOf("APPCAPKPAIR", "XML_FILE").zip(errors).forEach { (format, error) ->
            assertTrue(error.toString(), (error as SDKReaderConfiguratorError.InvalidConfiguration).message
                .contains("has no EMV_CONFIGURATION $format configuration for DspreadQposMini hardware 2.0"))
        }
        // Failed configurations leave the reader connected and idle.
        assertTrue(readerStates.toString(), readerStates.last() is SDKReaderState.Connected.Idle)
    }
}
