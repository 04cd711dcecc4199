/*
 * Runs sales and reader configuration through SDKPayments' public calls against a QPOSService from
 * qposMini and a local GatewayStandIn, checking both the SDK result and what reached the reader or
 * the gateway. Before each test start calls qposMini and initialises the SDK with the Qpos reader
 * installer and the started gateway; stop releases both. Sale tests scan a configured reader,
 * start an SdkTransaction, queue a card on the reader and confirm the sale, then inspect the card
 * data of the final state and the gateway's record under ref-1. Configuration tests build zip
 * bundles with manifests, run configure on a scanned reader and check the completed or error state
 * together with emvBinConfig and updateProgress on qpos.
 */
package com.ixvaza.reader.qpos

import com.dspread.xpos.QPOSService
import com.dspread.xpos.QPOSService.Card.Entry
import com.galvevik.payments.transaction.SdkFixtures.TOKEN
import com.galvevik.payments.transaction.SdkFixtures.bundle
import com.galvevik.payments.transaction.SdkFixtures.configure
import com.galvevik.payments.transaction.SdkFixtures.presentWhenWaiting
import com.galvevik.payments.transaction.SdkFixtures.qposCard
import com.galvevik.payments.transaction.SdkFixtures.qposMini
import com.galvevik.payments.transaction.SdkFixtures.saleConfirmation
import com.galvevik.payments.transaction.SdkFixtures.scanConfiguredReader
import com.galvevik.payments.transaction.SdkFixtures.scanReader
import com.galvevik.payments.transaction.SdkTransaction
import com.galvevik.payments.transaction.configuration.SDKPayments
import com.galvevik.payments.transaction.configuration.SDKPaymentsConfiguration
import com.galvevik.payments.transaction.model.SDKReaderInfo
import com.galvevik.payments.transaction.model.SDKReaderModel
import com.galvevik.payments.transaction.model.SDKTransactionError
import com.galvevik.payments.transaction.model.SDKTransactionState
import com.galvevik.payments.transaction.model.reader.SDKCardReadMode
import com.galvevik.payments.transaction.model.reader.SDKReaderState
import com.galvevik.payments.transaction.model.reader.card.SDKCvmResult
import com.galvevik.payments.transaction.model.reader.card.SDKTransactionCard
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorError
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorState
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.gateway.GatewayStandIn

/** Sales and reader configuration through the SDK's public calls, with the Qpos reader and gateway stand-ins. */
@RunWith(RobolectricTestRunner::class)
class QposSaleTest {
    /**
     * The gateway is built with TOKEN; confirming with another token, as the declined test does,
     * is expected to be refused.
     */
    private val gateway = GatewayStandIn(TOKEN)
    /**
     * Read by the tests after a sale or configuration to see what the reader was given.
     */
    private lateinit var qpos: QPOSService

    @Before
    fun start() {
        qpos = qposMini()
        // Only the Qpos reader installer is registered with the SDK.
        SDKPayments.init(
            SDKPaymentsConfiguration.Builder().build(RuntimeEnvironment.getApplication(), gateway.start(), setOf(SDKQposReader.getInstaller()))
        )
    }

    @After
    fun stop() {
        // The SDK is released before the gateway stops, the reverse of the start order.
        SDKPayments.release()
        gateway.stop()
    }

    /** A sale of ARS 15.00 with the given card, confirmed by the merchant, to its final state. */
    private fun sale(card: QPOSService.Card, token: String = TOKEN): SDKTransactionState {
        // scanConfiguredReader gives a reader ready for sales; the configuration tests use
        // scanReader instead.
        val device = scanConfiguredReader()
        val sale = SdkTransaction().start(device)
        // The card is queued before confirmSale, which runs the sale to its final state and
        // returns it.
        qpos.presentWhenWaiting(card)
        // Each test casts the returned state to the outcome it expects, so a different outcome
        // fails with ClassCastException.
        return sale.confirmSale(saleConfirmation(token = token))
    }

    @Test
    fun chipSaleWithPinIsApprovedOnline() {
        // The cast fails the test unless the chip sale with PIN 1234 ended approved.
        val approved = sale(qposCard(Entry.INSERT, pin = "1234")) as SDKTransactionState.TransactionApproved.Sale

        val card = approved.cardData as SDKTransactionCard.Emv
        assertEquals(SDKCardReadMode.Chip, card.cardReadMode)
        assertEquals("476173******0119", card.maskedPan)
        assertEquals(SDKCvmResult.PIN, card.cvmResult)
        // The gateway keeps the approved sale under ref-1 and marks it confirmed after the
        // merchant confirmation; approved returns null when nothing was approved.
        assertTrue(gateway.approved("ref-1")!!.confirmed)
    }

    // Service code 120: no chip, and its last digit makes the SDK's default decider ask for a PIN
    @Test
    fun swipeSaleTakesThePinTheDeciderAsksFor() {
        val approved = sale(qposCard(Entry.SWIPE, serviceCode = "120", pin = "4321")) as SDKTransactionState.TransactionApproved.Sale

        val card = approved.cardData as SDKTransactionCard.Magnetic
        assertEquals("120", card.serviceCode)
        // pinProvided shows the PIN request was made and answered.
        assertTrue(card.pinProvided)
        assertTrue(gateway.approved("ref-1")!!.confirmed)
    }

    // The reader performed no CVM (9F34 3F0000), which has no SDK form
    @Test
    fun contactlessSaleIsApproved() {
        val approved = sale(qposCard(Entry.TAP, extraTags = "9F34033F0000")) as SDKTransactionState.TransactionApproved.Sale

        assertEquals(SDKCardReadMode.Nfc, approved.cardData.cardReadMode)
        assertEquals(null, (approved.cardData as SDKTransactionCard.Emv).cvmResult)
        assertTrue(gateway.approved("ref-1")!!.confirmed)
    }

    @Test
    fun chipCardTheGatewayDeclinesEndsDeclined() {
        // Confirming with a token the gateway was not built with ends in RecoverableError instead
        // of an approved sale.
        val declined = sale(qposCard(Entry.INSERT), token = "revoked-token") as SDKTransactionState.RecoverableError

        assertTrue(declined.error is SDKTransactionError.TransactionResult.Declined)
        // No sale is recorded under ref-1 when the gateway refuses it.
        assertEquals(null, gateway.approved("ref-1"))
    }

    @Test
    fun readerTakesTheEmvFilesOfItsModelFromTheBundle() {
        // qposEmvBinFiles reads the EMV pair from one bundle; its hardware version 2.0 and model
        // DspreadQposMini are matched against the reader, as the model mismatch in the next test
        // shows.
        val emvFiles = SDKQposReader.ConfigurationFactory.qposEmvBinFiles(bundle(
            """{"configType": "EMV_CONFIGURATION", "configFormat": "APPCAPKPAIR", "hardwareVersion": "2.0",
                "softwareVersion": "DspreadQposMini", "files": {"EMV_CONFIG": "app.bin", "CA_KEYS": "capk.bin"}}""",
            "app.bin" to "9F0607A0000000031010", "capk.bin" to "9F0605A000000003"
        ))

        assertEquals(SDKReaderConfiguratorState.ConfigurationCompleted, configure(scanReader(), emvFiles))
        // The reader receives both files' contents in manifest order, EMV_CONFIG first and CA_KEYS
        // second.
        assertArrayEquals(arrayOf("9F0607A0000000031010", "9F0605A000000003"), qpos.emvBinConfig)
    }

    // The firmware goes in first; an EMV entry for another model then ends it as an invalid configuration
    @Test
    fun readerTakesFirmwareAndEmvFromOneBundle() {
        // Builds one bundle whose EMV entry names emvModel and passes it for firmware, EMV config
        // and CA keys alike.
        fun firmwareAndEmv(emvModel: String) = bundle(
            """{"configType": "FIRMWARE", "configFormat": "FIRMWARE_FILE", "hardwareVersion": "2.0",
                "softwareVersion": "DspreadQposMini", "files": {"FIRMWARE_ASC": "fw.asc"}},
               {"configType": "EMV_CONFIGURATION", "configFormat": "APPCAPKPAIR", "hardwareVersion": "2.0",
                "softwareVersion": "$emvModel", "files": {"EMV_CONFIG": "app.bin", "CA_KEYS": "capk.bin"}}""",
            "fw.asc" to "F".repeat(4_200), "app.bin" to "9F0607A0000000031010", "capk.bin" to "9F0605A000000003"
        ).let { QposConfigurationFiles.FirmwareAndEmv.Bins(it, it, it, QposModuleFactory.configurationFactory) }

        // With the model matching, the firmware update reaches progress 100 and the EMV pair then
        // reaches the reader.
        assertEquals(SDKReaderConfiguratorState.ConfigurationCompleted, configure(scanReader(), firmwareAndEmv("DspreadQposMini")))
        assertEquals(100, qpos.updateProgress)
        assertArrayEquals(arrayOf("9F0607A0000000031010", "9F0605A000000003"), qpos.emvBinConfig)

        // Collects every reader state configure reports, so the state after the failure can be
        // checked.
        val readerStates = CopyOnWriteArrayList<SDKReaderState>()
        // With the EMV entry for DspreadQposCute the bundle has no APPCAPKPAIR entry for a
        // DspreadQposMini reader with hardware 2.0, so configuration ends as InvalidConfiguration
        // naming what was missing.
        val error = (configure(scanReader(), firmwareAndEmv("DspreadQposCute"), readerStates = readerStates)
            as SDKReaderConfiguratorState.RecoverableError).error as SDKReaderConfiguratorError.InvalidConfiguration
        assertTrue(error.message, error.message.contains("has no EMV_CONFIGURATION APPCAPKPAIR configuration for DspreadQposMini hardware 2.0"))
        // After the failure the reader is back to connected and idle rather than left
        // mid-configuration.
        assertTrue(readerStates.toString(), readerStates.last() is SDKReaderState.Connected.Idle)
    }

    // The firmware and the EMV configuration (binary pair or XML) each come in a bundle of their own
    @Test
    fun readerTakesFirmwareAndEmvFromTheirOwnBundles() {
        // Distinct zip names keep the three bundles apart.
        val firmware = bundle("""{"configType": "FIRMWARE", "configFormat": "FIRMWARE_FILE", "hardwareVersion": "2.0",
            "softwareVersion": "DspreadQposMini", "files": {"FIRMWARE_ASC": "fw.asc"}}""", "fw.asc" to "F".repeat(4_200), name = "fw.zip")
        val emvBins = bundle("""{"configType": "EMV_CONFIGURATION", "configFormat": "APPCAPKPAIR", "hardwareVersion": "2.0",
            "softwareVersion": "DspreadQposMini", "files": {"EMV_CONFIG": "app.bin", "CA_KEYS": "capk.bin"}}""",
            "app.bin" to "9F0607A0000000031010", "capk.bin" to "9F0605A000000003", name = "emv.zip")
        val emvXml = bundle("""{"configType": "EMV_CONFIGURATION", "configFormat": "XML_FILE", "hardwareVersion": "2.0",
            "softwareVersion": "DspreadQposMini", "files": {"XML_FULL": "emv.xml"}}""", "emv.xml" to "<emv/>", name = "xml.zip")
        val factory = QposModuleFactory.configurationFactory

        // Bins takes the firmware, EMV config and CA keys bundles; the one emv bundle fills both
        // EMV roles.
        assertEquals(SDKReaderConfiguratorState.ConfigurationCompleted,
            configure(scanReader(), QposConfigurationFiles.FirmwareAndEmv.Bins(firmware, emvBins, emvBins, factory)))
        assertArrayEquals(arrayOf("9F0607A0000000031010", "9F0605A000000003"), qpos.emvBinConfig)
        // Xml takes only the firmware and the XML bundle; only the completed state is checked for
        // it.
        assertEquals(SDKReaderConfiguratorState.ConfigurationCompleted,
            configure(scanReader(), QposConfigurationFiles.FirmwareAndEmv.Xml(firmware, emvXml, factory)))
    }

    // A reader in firmware-restore state reports no info: the caller gives it, and it picks the firmware file
    @Test
    fun firmwareRestoreDeviceTakesItsFirmwareAndRestarts() {
        // The firmware entry is for DspreadQposCute hardware 2.0, the same model and hardware
        // version as the reader info given below.
        val firmware = SDKQposReader.ConfigurationFactory.qposFirmwareFiles(bundle(
            """{"configType": "FIRMWARE", "configFormat": "FIRMWARE_FILE", "hardwareVersion": "2.0",
                "softwareVersion": "DspreadQposCute", "files": {"FIRMWARE_ASC": "fw.asc"}}""",
            "fw.asc" to "F".repeat(10_000)
        ))
        // Wraps the scanned reader with the caller's reader info, here QposCute hardware 2.0,
        // which selects the manifest entry.
        val restoreDevice = SDKQposReader.getQposFirmwareRestoreDevice(
            scanReader(), SDKReaderInfo("MPOS-0042", "1.0.0", "27004242", "2.0", SDKReaderModel.QposCute)
        )

        assertEquals(SDKReaderConfiguratorState.ConfigurationCompleted, configure(restoreDevice, firmware))
        // Reaching update progress 100 shows the whole firmware file went to the reader.
        assertEquals(100, qpos.updateProgress)
    }
}
