package com.ixvaza.reader.qpos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import com.dspread.xpos.QPOSService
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
import com.galvevik.payments.transaction.model.SDKReaderInfo
import com.galvevik.payments.transaction.model.SDKReaderModel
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
import com.galvevik.payments.transaction.model.reader.card.SDKCvmResult
import com.galvevik.payments.transaction.model.reader.card.SDKTransactionCard
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFile
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFiles
import com.galvevik.payments.transaction.model.reader.configuration.SDKDeviceConfiguration
import com.galvevik.payments.transaction.model.reader.configuration.SDKDeviceConfigurator
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorFactory
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorListener
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorState
import com.galvevik.payments.transaction.model.scanService.SDKScannerResultListener
import com.galvevik.payments.transaction.scanService.SDKDeviceScanServiceFactory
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
import stubs.gateway.GatewayStandIn
import java.io.File
import java.math.BigDecimal
import java.util.Hashtable
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Sales and reader configuration through the SDK's public calls, with the Qpos reader and gateway stand-ins. */
@RunWith(RobolectricTestRunner::class)
class QposSaleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gateway = GatewayStandIn("token-1")
    private val qpos = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH)
    private val states = mutableListOf<SDKTransactionState>()

    // A Qpos Mini (serial "27..."), the model that takes a PIN for a swiped card
    @Before
    fun start() {
        qpos.switchOn("00:11:22:33:44:55", "27004242", Hashtable(mapOf(
            "firmwareVersion" to "1.0.0", "hardwareVersion" to "2.0", "bootloaderVersion" to "3.0.0",
            "isCharging" to "false", "batteryPercentage" to "85"
        )))
        SDKPayments.init(
            SDKPaymentsConfiguration.Builder().build(app, gateway.start(), setOf(SDKQposReader.getInstaller()))
        )
    }

    @After
    fun stop() {
        SDKPayments.release()
        gateway.stop()
    }

    /** Runs the main looper until found gives a value; the reader, the SDK and the gateway also work on other threads. */
    private fun <T : Any> await(found: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out; states: ${states.map { (it as? SDKTransactionState.RecoverableError)?.error ?: it }}" }
            Thread.sleep(10)
        }
    }

    /** The OS's part of a Bluetooth scan: the reader shows up under its name. */
    private fun scanReader(): SDKDevice {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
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
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("MPOS-0042")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        val reader = await { found.firstOrNull() }
        scan.stopScanning()
        return reader
    }

    private fun hex(text: String) = text.toByteArray().joinToString("") { "%02X".format(it) }

    private fun tlv(vararg tags: Pair<String, String>) =
        tags.joinToString("") { (tag, value) -> tag + "%02X".format(value.length / 2) + value }

    /** A Visa credit card; track 2 equivalent data carries its PAN, expiry and service code. */
    private fun card(entry: QPOSService.Card.Entry, serviceCode: String = "201", pin: String? = null) =
        QPOSService.Card(entry, tlv(
            "5A" to "4761739001010119", "57" to "4761739001010119D3012${serviceCode}1758928889",
            "5F20" to hex("TEST/CARDHOLDER"), "5F24" to "301231", "5F30" to "0$serviceCode",
            "4F" to "A0000000031010", "50" to hex("VISA CREDIT")
        ), pin)

    /** A sale of ARS 15.00 with the given card, confirmed by the merchant, to its final state. */
    private fun sale(card: QPOSService.Card, token: String = "token-1"): SDKTransactionState {
        val device = SDKDeviceConfigurator.deviceWithConfiguration(
            scanReader(), SDKDeviceConfiguration.Builder().countryCode("0032").terminalCapabilities("E0F8C8").build()
        )
        SDKTransactionIntentFactory.createTransactionIntent(SDKTransactionData(SDKTransactionType.Sale), object : SDKTransactionListener {
            override fun onTransactionStateChanged(state: SDKTransactionState) {
                states.add(state)
            }

            override fun onReaderStateChanged(state: SDKReaderState) = Unit
        })
        await { states.lastOrNull() as? SDKTransactionState.DeviceRequired }.provideDevice(device)
        await { states.lastOrNull() as? SDKTransactionState.ReadConfigRequired }.provideReadConfig(
            SDKReadConfig(
                60_000, setOf(SDKCardReadMode.Swipe, SDKCardReadMode.Chip, SDKCardReadMode.Nfc),
                transactionTotals = SDKTransactionTotals(SDKMoney(BigDecimal("15.00"), SDKCurrency.ars()))
            )
        )
        // The holder presents the card once the reader asks for one
        await { qpos.isWaitingForCard.takeIf { it } }
        qpos.presentCard(card)
        await { states.lastOrNull() as? SDKTransactionState.ConfirmTransaction.Sale }.confirm(
            SDKConfirmation.Sale(
                merchant = SDKMerchant("merchant-1"),
                establishment = SDKEstablishment(null, null, null, null, legalName = "Shop SA", tradeName = null, type = SDKEstablishment.Type.EndMerchant),
                ticketNumber = "1", terminalId = "T1", fallbackEnabled = false, refNumber = "ref-1",
                additionalCardData = SDKAdditionalCardData(SDKCardBrand("VISA"), SDKCardType.CREDIT, null),
                timeZone = TimeZone.getTimeZone("GMT-3:00"), authToken = SDKAuthenticationToken(token),
                applicationKey = "app-1"
            )
        )
        return await {
            states.lastOrNull()?.takeIf {
                it is SDKTransactionState.TransactionApproved || it is SDKTransactionState.RecoverableError ||
                    it is SDKTransactionState.NonRecoverableError
            }
        }
    }

    @Test
    fun chipSaleWithPinIsApprovedOnline() {
        val approved = sale(card(QPOSService.Card.Entry.INSERT, pin = "1234")) as SDKTransactionState.TransactionApproved.Sale

        val card = approved.cardData as SDKTransactionCard.Emv
        assertEquals(SDKCardReadMode.Chip, card.cardReadMode)
        assertEquals("476173******0119", card.maskedPan)
        assertEquals(SDKCvmResult.PIN, card.cvmResult)
        assertTrue(gateway.approved("ref-1")!!.confirmed)
    }

    // Service code 120: no chip, and its last digit makes the SDK's default decider ask for a PIN
    @Test
    fun swipeSaleTakesThePinTheDeciderAsksFor() {
        val approved = sale(card(QPOSService.Card.Entry.SWIPE, serviceCode = "120", pin = "4321")) as SDKTransactionState.TransactionApproved.Sale

        val card = approved.cardData as SDKTransactionCard.Magnetic
        assertEquals("120", card.serviceCode)
        assertTrue(card.pinProvided)
        assertTrue(gateway.approved("ref-1")!!.confirmed)
    }

    @Test
    fun contactlessSaleIsApproved() {
        val approved = sale(card(QPOSService.Card.Entry.TAP)) as SDKTransactionState.TransactionApproved.Sale

        assertEquals(SDKCardReadMode.Nfc, approved.cardData.cardReadMode)
        assertTrue(gateway.approved("ref-1")!!.confirmed)
    }

    @Test
    fun chipCardTheGatewayDeclinesEndsDeclined() {
        val declined = sale(card(QPOSService.Card.Entry.INSERT), token = "revoked-token") as SDKTransactionState.RecoverableError

        assertTrue(declined.error is SDKTransactionError.TransactionResult.Declined)
        assertEquals(null, gateway.approved("ref-1"))
    }

    private fun bundle(manifestEntry: String, vararg files: Pair<String, String>): SDKConfigurationFile {
        val zip = File(app.filesDir, "qpos-bundle.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            (files.toList() + ("manifest.json" to """{"configurations": [$manifestEntry]}""")).forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        return SDKConfigurationFile(zip.path, SDKConfigurationFile.Source.Storage)
    }

    /** Runs a reader configuration with the SDK's configurator to its final state. */
    private fun configure(device: SDKDevice, files: SDKConfigurationFiles): SDKReaderConfiguratorState {
        val configStates = mutableListOf<SDKReaderConfiguratorState>()
        SDKReaderConfiguratorFactory.createConfigurator(object : SDKReaderConfiguratorListener {
            override fun onReaderConfiguratorStateChanged(state: SDKReaderConfiguratorState) {
                configStates.add(state)
                when (state) {
                    is SDKReaderConfiguratorState.DeviceRequired -> state.provideDevice(device)
                    is SDKReaderConfiguratorState.ConfigurationRequired -> state.provideConfiguration(files)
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
    fun readerTakesTheEmvFilesOfItsModelFromTheBundle() {
        val emvFiles = SDKQposReader.ConfigurationFactory.qposEmvBinFiles(bundle(
            """{"configType": "EMV_CONFIGURATION", "configFormat": "APPCAPKPAIR", "hardwareVersion": "2.0",
                "softwareVersion": "DspreadQposMini", "files": {"EMV_CONFIG": "app.bin", "CA_KEYS": "capk.bin"}}""",
            "app.bin" to "9F0607A0000000031010", "capk.bin" to "9F0605A000000003"
        ))

        assertEquals(SDKReaderConfiguratorState.ConfigurationCompleted, configure(scanReader(), emvFiles))
        assertArrayEquals(arrayOf("9F0607A0000000031010", "9F0605A000000003"), qpos.emvBinConfig)
    }

    // A reader in firmware-restore state reports no info: the caller gives it, and it picks the firmware file
    @Test
    fun firmwareRestoreDeviceTakesItsFirmwareAndRestarts() {
        val firmware = SDKQposReader.ConfigurationFactory.qposFirmwareFiles(bundle(
            """{"configType": "FIRMWARE", "configFormat": "FIRMWARE_FILE", "hardwareVersion": "2.0",
                "softwareVersion": "DspreadQposCute", "files": {"FIRMWARE_ASC": "fw.asc"}}""",
            "fw.asc" to "F".repeat(10_000)
        ))
        val restoreDevice = SDKQposReader.getQposFirmwareRestoreDevice(
            scanReader(), SDKReaderInfo("MPOS-0042", "1.0.0", "27004242", "2.0", SDKReaderModel.QposCute)
        )

        assertEquals(SDKReaderConfiguratorState.ConfigurationCompleted, configure(restoreDevice, firmware))
        assertEquals(100, qpos.updateProgress)
    }
}
