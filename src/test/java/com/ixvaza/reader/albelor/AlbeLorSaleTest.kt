/*
 * Each test grants the Bluetooth permissions, attaches the AlbeLor reader at one address and
 * starts SDKPayments with the AlbeLor installer and the gateway's URL. Afterwards it releases the
 * SDK, drops the driver's Bluetooth link and stops the gateway. Sales start with SdkTransaction on
 * the reader that scanReader finds, are confirmed through SdkFixtures helpers, and are checked
 * against the gateway's record under ref-1. Configuration tests build a bundle from a JSON
 * manifest and named files and pass it to configure. They check the configurator's last state and
 * the firmware image the reader ends up with.
 */
package com.ixvaza.reader.albelor

import android.Manifest
import com.albelor.xpos.MPOSService
import com.galvevik.payments.transaction.SdkFixtures.TOKEN
import com.galvevik.payments.transaction.SdkFixtures.await
import com.galvevik.payments.transaction.SdkFixtures.bundle
import com.galvevik.payments.transaction.SdkFixtures.configure
import com.galvevik.payments.transaction.SdkFixtures.scanReader
import com.galvevik.payments.transaction.SdkTransaction
import com.galvevik.payments.transaction.configuration.SDKPayments
import com.galvevik.payments.transaction.configuration.SDKPaymentsConfiguration
import com.galvevik.payments.transaction.model.SDKTransactionError
import com.galvevik.payments.transaction.model.SDKTransactionState
import com.galvevik.payments.transaction.model.reader.SDKCardReadMode
import com.galvevik.payments.transaction.model.reader.SDKReaderState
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
import org.robolectric.Shadows.shadowOf
import stubs.albelor.AlbeLorReader
import stubs.albelor.AlbeLorReader.Card
import stubs.albelor.AlbeLorReader.Kind
import stubs.gateway.GatewayStandIn

/** Sales and reader configuration through the SDK's public calls, with the AlbeLor reader and gateway stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AlbeLorSaleTest {
    /**
     * The reader is attached here, and every scanReader call asks for this address with the name
     * SR-0042.
     */
    private val mac = "00:11:22:33:44:66"
    private val gateway = GatewayStandIn(TOKEN)
    /**
     * HW2 matches the hardwareVersion in every bundle manifest below.
     */
    private val reader = AlbeLorReader("HW2", "1.0.4", 85, false)

    @Before
    fun start() {
        // Granted through the Robolectric shadow application before the SDK starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Attached before init, so the reader is present when the SDK scans.
        reader.attachTo(mac)
        SDKPayments.init(
            SDKPaymentsConfiguration.Builder().build(RuntimeEnvironment.getApplication(), gateway.start(), setOf(SDKAlbeLorReader.getInstaller()))
        )
    }

    // The driver is a process singleton and the SDK keeps its reader connected: the next test connects anew.
    @After
    fun stop() {
        SDKPayments.release()
        MPOSService.getInstance(MPOSService.CommunicationMode.BLUETOOTH).disconnectBT()
        gateway.stop()
    }

    /**
     * Every card shares one PAN. kind picks chip, swipe or tap, and expiry and service code vary
     * per test.
     */
    private fun card(kind: Kind, expiry: String = "3012", serviceCode: String = "201") =
        Card(kind, "4761739001010119", "TEST/CARDHOLDER", expiry, serviceCode)

    /** A sale of ARS 15.00 on the scanned reader, waiting for a card. */
    private fun startSale() = SdkTransaction().start(scanReader(mac, "SR-0042"))

    /** A sale with the given card, confirmed by the merchant, to its final state. */
    private fun sale(card: Card): SDKTransactionState {
        val sale = startSale()
        // Presents the card right after starting, without waiting for the reader to ask.
        reader.present(card)
        return sale.confirmSale()
    }

    @Test
    fun chipSaleWithReaderPinIsApprovedOnline() {
        val sale = startSale()
        // withPin gives the card a PIN, so the sale passes through the reader's PIN step.
        reader.present(card(Kind.CHIP).withPin("1234"))
        val approved = sale.confirmSale() as SDKTransactionState.TransactionApproved.Sale

        val card = approved.cardData as SDKTransactionCard.Emv
        assertEquals(SDKCardReadMode.Chip, card.cardReadMode)
        // Keeps the first six and last four digits: 4761739001010119 becomes 476173******0119.
        assertEquals("476173******0119", card.maskedPan)
        // At least one PIN processing state must appear among the states the sale collected.
        assertTrue(sale.readerStates.any { it is SDKReaderState.Connected.Processing.Pin })
        // The sale is looked up under ref-1; confirmed shows the SDK confirmed it after approval.
        assertTrue(gateway.approved("ref-1")!!.confirmed)
    }

    // Service code 101: no chip, and no PIN by the SDK's default decider
    @Test
    fun swipeSaleIsApproved() {
        val approved = sale(card(Kind.SWIPE, serviceCode = "101")) as SDKTransactionState.TransactionApproved.Sale

        val card = approved.cardData as SDKTransactionCard.Magnetic
        // The magnetic card data reports the service code the card was given.
        assertEquals("101", card.serviceCode)
        assertTrue(gateway.approved("ref-1")!!.confirmed)
    }

    @Test
    fun contactlessSaleIsApproved() {
        val approved = sale(card(Kind.TAP)) as SDKTransactionState.TransactionApproved.Sale

        // A tap reads as Nfc.
        assertEquals(SDKCardReadMode.Nfc, approved.cardData.cardReadMode)
        // The tap reports an EMV app whose app value is this string.
        assertEquals("A0000000031010", (approved.cardData as SDKTransactionCard.Emv).emvApp!!.app)
        assertTrue(gateway.approved("ref-1")!!.confirmed)
    }

    @Test
    fun saleTheGatewayDeclinesEndsDeclined() {
        // Only the expiry differs from an approved chip sale. The gateway declines, which ends in
        // RecoverableError.
        val declined = sale(card(Kind.CHIP, expiry = "2001")) as SDKTransactionState.RecoverableError

        assertTrue(declined.error is SDKTransactionError.TransactionResult.Declined)
        // Nothing is recorded as approved under ref-1.
        assertEquals(null, gateway.approved("ref-1"))
    }

    @Test
    fun abortWhileWaitingForACardEndsAborted() {
        val sale = startSale()
        // await polls until the block returns non-null. takeIf turns false into null, so it waits
        // until the reader is waiting for a card.
        await { reader.isWaitingForCard.takeIf { it } }
        // Abort goes through the transaction's intent.
        sale.intent.abort()

        assertEquals(SDKTransactionError.Aborted, (sale.finalState() as SDKTransactionState.NonRecoverableError).error)
    }

    /** Configures the scanned reader from a bundle whose manifest names the given model; the configurator's last state. */
    private fun configureFor(model: String) = configure(scanReader(mac, "SR-0042"), SDKAlbeLorReader.ConfigurationFactory.albeLorEmvFile(bundle(
        """{"configType": "EMV_CONFIGURATION", "configFormat": "APPCAPKPAIR", "hardwareVersion": "HW2", "softwareVersion": "$model",
            "files": {"EMV_CONFIG": "terminal.json"}}""",
        "terminal.json" to """{"terminal": ["9F1A020032", "9F3303E0F8C8"], "aids": ["9F0607A0000000031010"]}"""
    )))

    @Test
    fun readerTakesTheTerminalConfigurationOfItsModelFromTheBundle() {
        // The manifest's softwareVersion DspreadAlbeLor is accepted, while
        // bundleForAnotherModelIsRefused shows another value is refused.
        assertEquals(SDKReaderConfiguratorState.ConfigurationCompleted, configureFor("DspreadAlbeLor"))
    }

    /** A bundle whose one FIRMWARE_FILE entry for this reader names the given file as its FIRMWARE_BIN. */
    private fun firmwareBundle(file: String) = bundle(
        """{"configType": "FIRMWARE", "configFormat": "FIRMWARE_FILE", "hardwareVersion": "HW2", "softwareVersion": "DspreadAlbeLor",
            "files": {"FIRMWARE_BIN": "fw.bin"}}""",
        "fw.bin" to file
    )

    // The reader restarts to install the image; the SDK reconnects to it
    @Test
    fun readerTakesTheFirmwareOfItsModelFromTheBundleAndRestarts() {
        // 1000 bytes, more than one 96-byte page.
        val image = "0123456789".repeat(100)
        val firmware = SDKAlbeLorReader.ConfigurationFactory.albeLorFirmwareFile(firmwareBundle(image))
        // A thread-safe list, since reader states may be added from other threads while the test
        // reads it.
        val readerStates = CopyOnWriteArrayList<SDKReaderState>()

        // configure returns the configurator's last state and fills readerStates as it goes.
        assertEquals(SDKReaderConfiguratorState.ConfigurationCompleted, configure(scanReader(mac, "SR-0042"), firmware, readerStates = readerStates))
        // Waits for a state after the first UpdatingConfiguration. dropWhile removes everything
        // before it, and getOrNull(1) is the next state, or null until one arrives.
        val afterUpdate = await({ readerStates }) { readerStates.dropWhile { it !is SDKReaderState.Connected.UpdatingConfiguration }.getOrNull(1) }
        // The next state must be Connected.Idle; on failure the message lists all states.
        assertTrue(readerStates.toString(), afterUpdate is SDKReaderState.Connected.Idle)
        // The reader must hold exactly the bundle's image bytes.
        assertArrayEquals(image.toByteArray(), reader.firmwareImage)
    }

    // An image shorter than the driver's 96-byte page goes in one page
    @Test
    fun readerTakesAFirmwareShorterThanOnePage() {
        // 50 bytes, under one 96-byte page.
        val image = "0123456789".repeat(5)
        val firmware = SDKAlbeLorReader.ConfigurationFactory.albeLorFirmwareFile(firmwareBundle(image))

        assertEquals(SDKReaderConfiguratorState.ConfigurationCompleted, configure(scanReader(mac, "SR-0042"), firmware))
        assertArrayEquals(image.toByteArray(), reader.firmwareImage)
    }

    // The firmware step writes the FIRMWARE_FILE entry's image (longer than the driver's 96-byte page), the EMV step
    // reads the EMV_CONFIGURATION entry's terminal configuration
    @Test
    fun readerTakesFirmwareAndEmvFromOneBundle() {
        // 200 bytes spans three pages: 96 + 96 + 8.
        val image = "0123456789".repeat(20)
        // The manifest holds two entries, one per configType, each naming its own file.
        val firmwareAndEmv = SDKAlbeLorReader.ConfigurationFactory.albeLorFirmwareEmvFiles(bundle(
            """{"configType": "FIRMWARE", "configFormat": "FIRMWARE_FILE", "hardwareVersion": "HW2", "softwareVersion": "DspreadAlbeLor",
                "files": {"FIRMWARE_BIN": "fw.bin"}},
               {"configType": "EMV_CONFIGURATION", "configFormat": "APPCAPKPAIR", "hardwareVersion": "HW2", "softwareVersion": "DspreadAlbeLor",
                "files": {"EMV_CONFIG": "terminal.json"}}""",
            "fw.bin" to image,
            "terminal.json" to """{"terminal": ["9F1A020032", "9F3303E0F8C8"], "aids": ["9F0607A0000000031010", "9F0607A0000000041010"]}"""
        ))

        assertEquals(SDKReaderConfiguratorState.ConfigurationCompleted, configure(scanReader(mac, "SR-0042"), firmwareAndEmv))
        // Only the firmware is checked byte for byte; the EMV step shows only in the completed
        // state.
        assertArrayEquals(image.toByteArray(), reader.firmwareImage)
    }

    @Test
    fun bundleForAnotherModelIsRefused() {
        // The same bundle as the accepted EMV test, with only softwareVersion changed.
        val refused = configureFor("DspreadQposMini") as SDKReaderConfiguratorState.RecoverableError

        assertTrue(refused.error is SDKReaderConfiguratorError.InvalidConfiguration)
    }
}
