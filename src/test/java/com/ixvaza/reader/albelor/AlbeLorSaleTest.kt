package com.ixvaza.reader.albelor

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import com.albelor.xpos.MPOSService
import com.galvevik.payments.transaction.SDKTransactionIntent
import com.galvevik.payments.transaction.SDKTransactionIntentFactory
import com.galvevik.payments.transaction.configuration.SDKPayments
import com.galvevik.payments.transaction.configuration.SDKPaymentsConfiguration
import com.galvevik.payments.transaction.listener.SDKTransactionListener
import com.galvevik.payments.transaction.model.SDKAuthenticationToken
import com.galvevik.payments.transaction.model.SDKConfirmation
import com.galvevik.payments.transaction.model.SDKCurrency
import com.galvevik.payments.transaction.model.SDKEstablishment
import com.galvevik.payments.transaction.model.SDKMerchant
import com.galvevik.payments.transaction.model.SDKMoney
import com.galvevik.payments.transaction.model.SDKTransactionData
import com.galvevik.payments.transaction.model.SDKTransactionError
import com.galvevik.payments.transaction.model.SDKTransactionState
import com.galvevik.payments.transaction.model.SDKTransactionTotals
import com.galvevik.payments.transaction.model.SDKTransactionType
import com.galvevik.payments.transaction.model.reader.SDKCardReadMode
import com.galvevik.payments.transaction.model.reader.SDKDevice
import com.galvevik.payments.transaction.model.reader.SDKReadConfig
import com.galvevik.payments.transaction.model.reader.SDKReaderState
import com.galvevik.payments.transaction.model.reader.card.SDKAdditionalCardData
import com.galvevik.payments.transaction.model.reader.card.SDKCardBrand
import com.galvevik.payments.transaction.model.reader.card.SDKCardType
import com.galvevik.payments.transaction.model.reader.card.SDKTransactionCard
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFile
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorError
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorFactory
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorListener
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorState
import com.galvevik.payments.transaction.model.scanService.SDKScannerResultListener
import com.galvevik.payments.transaction.scanService.SDKDeviceScanServiceFactory
import org.junit.After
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
import java.io.File
import java.math.BigDecimal
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Sales and reader configuration through the SDK's public calls, with the AlbeLor reader and gateway stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AlbeLorSaleTest {
    private val mac = "00:11:22:33:44:66"
    private val app = RuntimeEnvironment.getApplication()
    private val gateway = GatewayStandIn("token-1")
    private val reader = AlbeLorReader("HW2", "1.0.4", 85, false)
    private val states = mutableListOf<SDKTransactionState>()
    private val readerStates = mutableListOf<SDKReaderState>()

    @Before
    fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        reader.attachTo(mac)
        SDKPayments.init(
            SDKPaymentsConfiguration.Builder().build(app, gateway.start(), setOf(SDKAlbeLorReader.getInstaller()))
        )
    }

    // The driver is a process singleton and the SDK keeps its reader connected: the next test connects anew.
    @After
    fun stop() {
        SDKPayments.release()
        MPOSService.getInstance(MPOSService.CommunicationMode.BLUETOOTH).disconnectBT()
        gateway.stop()
    }

    /** Runs the main looper until found gives a value; the reader, the SDK and the gateway also work on other threads. */
    private fun <T : Any> await(found: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out; states: $states; reader: $readerStates" }
            Thread.sleep(10)
        }
    }

    /** The OS's part of a Bluetooth scan: the reader shows up under its name. */
    private fun scanReader(): SDKDevice {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val found = mutableListOf<SDKDevice>()
        val scan = SDKDeviceScanServiceFactory.create()
        scan.scan(object : SDKScannerResultListener {
            override fun onDeviceListUpdated(scannedDevices: List<SDKDevice>) {
                found.addAll(scannedDevices)
            }

            override fun onScanFinish() = Unit
            override fun onError(errorType: SDKScannerResultListener.ErrorType, message: String?) = Unit
        }, 60_000)
        shadowOf(Looper.getMainLooper()).idle()
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName("SR-0042")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        val reader = await { found.firstOrNull() }
        scan.stopScanning()
        return reader
    }

    private fun card(kind: Kind, expiry: String = "3012", serviceCode: String = "201") =
        Card(kind, "4761739001010119", "TEST/CARDHOLDER", expiry, serviceCode)

    /** Starts a sale of ARS 15.00 on the scanned reader and waits until the reader waits for a card. */
    private fun startSale(): SDKTransactionIntent {
        val intent = SDKTransactionIntentFactory.createTransactionIntent(SDKTransactionData(SDKTransactionType.Sale), object : SDKTransactionListener {
            override fun onTransactionStateChanged(state: SDKTransactionState) {
                states.add(state)
            }

            override fun onReaderStateChanged(state: SDKReaderState) {
                readerStates.add(state)
            }
        })
        await { states.lastOrNull() as? SDKTransactionState.DeviceRequired }.provideDevice(scanReader())
        await { states.lastOrNull() as? SDKTransactionState.ReadConfigRequired }.provideReadConfig(
            SDKReadConfig(
                60_000, setOf(SDKCardReadMode.Swipe, SDKCardReadMode.Chip, SDKCardReadMode.Nfc),
                transactionTotals = SDKTransactionTotals(SDKMoney(BigDecimal("15.00"), SDKCurrency.ars()))
            )
        )
        await { readerStates.lastOrNull() as? SDKReaderState.Connected.WaitingForCard }
        return intent
    }

    private fun finalState() = await {
        states.lastOrNull()?.takeIf {
            it is SDKTransactionState.TransactionApproved || it is SDKTransactionState.RecoverableError ||
                it is SDKTransactionState.NonRecoverableError
        }
    }

    /** A sale with the given card, confirmed by the merchant, to its final state. */
    private fun sale(card: Card): SDKTransactionState {
        startSale()
        reader.present(card)
        await { states.lastOrNull() as? SDKTransactionState.ConfirmTransaction.Sale }.confirm(
            SDKConfirmation.Sale(
                merchant = SDKMerchant("merchant-1"),
                establishment = SDKEstablishment(null, null, null, null, legalName = "Shop SA", tradeName = null, type = SDKEstablishment.Type.EndMerchant),
                ticketNumber = "1", terminalId = "T1", fallbackEnabled = false, refNumber = "ref-1",
                additionalCardData = SDKAdditionalCardData(SDKCardBrand("VISA"), SDKCardType.CREDIT, null),
                timeZone = TimeZone.getTimeZone("GMT-3:00"), authToken = SDKAuthenticationToken("token-1"),
                applicationKey = "app-1"
            )
        )
        return finalState()
    }

    @Test
    fun chipSaleWithReaderPinIsApprovedOnline() {
        val approved = sale(card(Kind.CHIP).withPin("1234")) as SDKTransactionState.TransactionApproved.Sale

        val card = approved.cardData as SDKTransactionCard.Emv
        assertEquals(SDKCardReadMode.Chip, card.cardReadMode)
        assertEquals("476173******0119", card.maskedPan)
        assertTrue(readerStates.any { it is SDKReaderState.Connected.Processing.Pin })
        assertTrue(gateway.approved("ref-1")!!.confirmed)
    }

    // Service code 101: no chip, and no PIN by the SDK's default decider
    @Test
    fun swipeSaleIsApproved() {
        val approved = sale(card(Kind.SWIPE, serviceCode = "101")) as SDKTransactionState.TransactionApproved.Sale

        val card = approved.cardData as SDKTransactionCard.Magnetic
        assertEquals("101", card.serviceCode)
        assertTrue(gateway.approved("ref-1")!!.confirmed)
    }

    @Test
    fun contactlessSaleIsApproved() {
        val approved = sale(card(Kind.TAP)) as SDKTransactionState.TransactionApproved.Sale

        assertEquals(SDKCardReadMode.Nfc, approved.cardData.cardReadMode)
        assertTrue(gateway.approved("ref-1")!!.confirmed)
    }

    @Test
    fun saleTheGatewayDeclinesEndsDeclined() {
        val declined = sale(card(Kind.CHIP, expiry = "2001")) as SDKTransactionState.RecoverableError

        assertTrue(declined.error is SDKTransactionError.TransactionResult.Declined)
        assertEquals(null, gateway.approved("ref-1"))
    }

    @Test
    fun abortWhileWaitingForACardEndsAborted() {
        startSale().abort()

        assertEquals(SDKTransactionError.Aborted, (finalState() as SDKTransactionState.NonRecoverableError).error)
    }

    /** Configures the scanned reader from a bundle whose manifest names the given model; the configurator's last state. */
    private fun configure(model: String): SDKReaderConfiguratorState {
        val zip = File(app.filesDir, "albelor-bundle.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            mapOf(
                "manifest.json" to """{"configurations": [{"configType": "FIRMWARE", "configFormat": "FIRMWARE_FILE",
                    "hardwareVersion": "HW2", "softwareVersion": "$model", "files": {"FIRMWARE_BIN": "terminal.json"}}]}""",
                "terminal.json" to """{"terminal": ["9F1A020032", "9F3303E0F8C8"], "aids": ["9F0607A0000000031010"]}"""
            ).forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        val device = scanReader()
        val configStates = mutableListOf<SDKReaderConfiguratorState>()
        SDKReaderConfiguratorFactory.createConfigurator(object : SDKReaderConfiguratorListener {
            override fun onReaderConfiguratorStateChanged(state: SDKReaderConfiguratorState) {
                configStates.add(state)
                when (state) {
                    is SDKReaderConfiguratorState.DeviceRequired -> state.provideDevice(device)
                    is SDKReaderConfiguratorState.ConfigurationRequired -> state.provideConfiguration(
                        SDKAlbeLorReader.ConfigurationFactory.albeLorEmvFile(SDKConfigurationFile(zip.path, SDKConfigurationFile.Source.Storage))
                    )
                    else -> Unit
                }
            }

            override fun onReaderStateChanged(state: SDKReaderState) = Unit
        })
        return await {
            configStates.lastOrNull()?.takeIf {
                it !is SDKReaderConfiguratorState.DeviceRequired && it !is SDKReaderConfiguratorState.ConfigurationRequired
            }
        }
    }

    @Test
    fun readerTakesTheTerminalConfigurationOfItsModelFromTheBundle() {
        assertEquals(SDKReaderConfiguratorState.ConfigurationCompleted, configure("DspreadAlbeLor"))
    }

    @Test
    fun bundleForAnotherModelIsRefused() {
        val refused = configure("DspreadQposMini") as SDKReaderConfiguratorState.RecoverableError

        assertTrue(refused.error is SDKReaderConfiguratorError.InvalidConfiguration)
    }
}
