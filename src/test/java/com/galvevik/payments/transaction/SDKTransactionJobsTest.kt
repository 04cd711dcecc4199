package com.galvevik.payments.transaction

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import com.dspread.xpos.QPOSService
import com.galvevik.payments.transaction.configuration.SDKPayments
import com.galvevik.payments.transaction.configuration.SDKPaymentsConfiguration
import com.galvevik.payments.transaction.listener.SDKTransactionListener
import com.galvevik.payments.transaction.logger.SDKLogger
import com.galvevik.payments.transaction.model.SDKAuthenticationToken
import com.galvevik.payments.transaction.model.SDKConfirmation
import com.galvevik.payments.transaction.model.SDKCurrency
import com.galvevik.payments.transaction.model.SDKEstablishment
import com.galvevik.payments.transaction.model.SDKMerchant
import com.galvevik.payments.transaction.model.SDKMoney
import com.galvevik.payments.transaction.model.SDKTransactionData
import com.galvevik.payments.transaction.model.SDKTransactionError
import com.galvevik.payments.transaction.model.SDKTransactionState
import com.galvevik.payments.transaction.model.SDKTransactionState.ConfirmTransaction
import com.galvevik.payments.transaction.model.SDKTransactionState.TransactionApproved
import com.galvevik.payments.transaction.model.SDKTransactionTotals
import com.galvevik.payments.transaction.model.SDKTransactionType
import com.galvevik.payments.transaction.model.reader.SDKCardReadMode
import com.galvevik.payments.transaction.model.reader.SDKDevice
import com.galvevik.payments.transaction.model.reader.SDKReadConfig
import com.galvevik.payments.transaction.model.reader.SDKReaderState
import com.galvevik.payments.transaction.model.reader.SDKSwipePinDecider
import com.galvevik.payments.transaction.model.reader.card.SDKAdditionalCardData
import com.galvevik.payments.transaction.model.reader.card.SDKCardBrand
import com.galvevik.payments.transaction.model.reader.card.SDKCardType
import com.galvevik.payments.transaction.model.reader.card.SDKTransactionCard
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFile
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorError
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorFactory
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorListener
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorState
import com.galvevik.payments.transaction.model.reader.configuration.SDKDeviceConfiguration
import com.galvevik.payments.transaction.model.reader.configuration.SDKDeviceConfigurator
import com.galvevik.payments.transaction.model.scanService.SDKScannerResultListener
import com.galvevik.payments.transaction.scanService.SDKDeviceScanServiceFactory
import com.ixvaza.reader.qpos.SDKQposReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Refund, cancel, the caller's logger and swipe PIN decider, and the mistakes the SDK reports, through its public calls
 * with the Qpos reader and gateway stand-ins (sales and configuration that succeeds: QposSaleTest).
 */
@RunWith(RobolectricTestRunner::class)
class SDKTransactionJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gateway = GatewayStandIn("token-1")
    private val qpos = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH)
    private val logLines = CopyOnWriteArrayList<String>()
    private val pinAskedFor = CopyOnWriteArrayList<String?>()
    private var states = CopyOnWriteArrayList<SDKTransactionState>()
    private var readerState: SDKReaderState? = null
    private lateinit var reader: SDKDevice

    // A Qpos Mini (serial "27..."), the model that takes a PIN for a swiped card
    @Before
    fun start() {
        qpos.switchOn("00:11:22:33:44:55", "27004242", Hashtable(mapOf(
            "firmwareVersion" to "1.0.0", "hardwareVersion" to "2.0", "bootloaderVersion" to "3.0.0",
            "isCharging" to "false", "batteryPercentage" to "85"
        )))
        SDKPayments.init(
            SDKPaymentsConfiguration.Builder()
                .setLogger(object : SDKLogger {
                    override fun log(tag: String, message: String, level: SDKLogger.LogLevel) {
                        logLines.add("$tag: $message")
                    }
                })
                // Asks for a PIN for every swiped card
                .setSwipePinDecider(object : SDKSwipePinDecider {
                    override fun decide(card: SDKTransactionCard.Magnetic, decision: (Boolean) -> Unit) {
                        pinAskedFor.add(card.serviceCode)
                        decision(true)
                    }
                })
                .build(app, gateway.start(), setOf(SDKQposReader.getInstaller()))
        )
        reader = SDKDeviceConfigurator.deviceWithConfiguration(
            scanReader(), SDKDeviceConfiguration.Builder().countryCode("0032").terminalCapabilities("E0F8C8").build()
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
            check(System.currentTimeMillis() < end) { "Timed out; states: ${states.map { (it as? SDKTransactionState.RecoverableError)?.error ?: it }}; reader: $readerState" }
            Thread.sleep(10)
        }
    }

    /** The OS's part of a Bluetooth scan: the reader shows up under its name. */
    private fun scanReader(): SDKDevice {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val found = CopyOnWriteArrayList<SDKDevice>()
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
        return await { found.firstOrNull() }.also { scan.stopScanning() }
    }

    /** A Visa card; track 2 equivalent data carries its PAN, expiry and service code. */
    private fun card(entry: QPOSService.Card.Entry, serviceCode: String = "201", pin: String? = null) =
        QPOSService.Card(entry, "5A084761739001010119" + "57114761739001010119D3012${serviceCode}1758928889" +
            "5F2403301231" + "5F30020$serviceCode" + "4F07A0000000031010" + "500B5649534120435245444954", pin)

    /**
     * Runs a transaction of the type and ARS amount with the card, hands its confirmation state to confirm, and returns
     * its states once it approves or fails.
     */
    private fun transaction(
        type: SDKTransactionType, amount: String, card: QPOSService.Card = card(QPOSService.Card.Entry.TAP),
        confirm: (ConfirmTransaction) -> Unit
    ): List<SDKTransactionState> {
        states = CopyOnWriteArrayList()
        readerState = null
        SDKTransactionIntentFactory.createTransactionIntent(SDKTransactionData(type), object : SDKTransactionListener {
            override fun onTransactionStateChanged(state: SDKTransactionState) {
                states.add(state)
            }

            override fun onReaderStateChanged(state: SDKReaderState) {
                readerState = state
            }
        })
        await { states.lastOrNull() as? SDKTransactionState.DeviceRequired }.provideDevice(reader)
        await { states.lastOrNull() as? SDKTransactionState.ReadConfigRequired }.provideReadConfig(
            SDKReadConfig(
                60_000, setOf(SDKCardReadMode.Swipe, SDKCardReadMode.Chip, SDKCardReadMode.Nfc),
                transactionTotals = SDKTransactionTotals(SDKMoney(BigDecimal(amount), SDKCurrency.ars()))
            )
        )
        await { readerState as? SDKReaderState.Connected.WaitingForCard }
        qpos.presentCard(card)
        confirm(await { states.lastOrNull() as? ConfirmTransaction })
        await {
            states.lastOrNull()?.takeIf {
                it is TransactionApproved || it is SDKTransactionState.RecoverableError || it is SDKTransactionState.NonRecoverableError
            }
        }
        return states
    }

    private val establishment = SDKEstablishment(null, null, null, null, legalName = "Shop SA", tradeName = null, type = SDKEstablishment.Type.EndMerchant)
    private val cardData = SDKAdditionalCardData(SDKCardBrand("VISA"), SDKCardType.CREDIT, null)
    private val timeZone = TimeZone.getTimeZone("GMT-3:00")
    private val token = SDKAuthenticationToken("token-1")

    private fun saleConfirmation(ref: String, updatedAmount: BigDecimal? = null) = SDKConfirmation.Sale(
        SDKMerchant("merchant-1"), establishment, "1", "T1", false, ref, cardData, timeZone, token,
        updatedAmount = updatedAmount, applicationKey = "app-1"
    )

    private fun refundConfirmation(ref: String, parentRef: String) = SDKConfirmation.Refund(
        SDKMerchant("merchant-1"), establishment, "2", "T1", false, ref, cardData, timeZone, parentRef, token, applicationKey = "app-1"
    )

    private fun cancelConfirmation(ref: String, parentRef: String) = SDKConfirmation.Cancel(
        SDKMerchant("merchant-1"), establishment, "3", "T1", false, ref, cardData, parentRef, token, timeZone, applicationKey = "app-1"
    )

    private fun approvedSale(ref: String) =
        transaction(SDKTransactionType.Sale, "15.00") { (it as ConfirmTransaction.Sale).confirm(saleConfirmation(ref)) }.last() as TransactionApproved.Sale

    @Test
    fun refundAndCancelOfAnApprovedSaleAreApproved() {
        approvedSale("S1")

        val refund = transaction(SDKTransactionType.Refund, "5.00") {
            (it as ConfirmTransaction.Refund).confirm(refundConfirmation("R1", "S1"))
        }.last() as TransactionApproved.Refund
        val cancel = transaction(SDKTransactionType.Cancel, "10.00") {
            (it as ConfirmTransaction.Cancel).confirm(cancelConfirmation("C1", "S1"))
        }.last() as TransactionApproved.Cancel

        assertEquals(gateway.approved("R1")!!.authorizationCode, refund.refundData.authorizationCode)
        assertEquals(gateway.approved("C1")!!.authorizationCode, cancel.cancelData.authorizationCode)
        assertEquals("S1", cancel.confirmation.parentRefNumber)
        assertTrue(gateway.approved("R1")!!.confirmed && gateway.approved("C1")!!.confirmed)
        assertEquals(0, gateway.approved("S1")!!.remaining.signum())
    }

    @Test
    fun refundOfASaleTheGatewayNeverApprovedIsDeclined() {
        val declined = transaction(SDKTransactionType.Refund, "5.00") {
            (it as ConfirmTransaction.Refund).confirm(refundConfirmation("R1", "S9"))
        }.last() as SDKTransactionState.RecoverableError

        assertTrue(declined.error.toString(), declined.error is SDKTransactionError.TransactionResult.Declined)
        assertNull(gateway.approved("R1"))
    }

    @Test
    fun callersLoggerReceivesTheSdkLogLines() {
        approvedSale("S1")

        // The SDK's own states and the payments core below it both log through the caller's logger
        assertTrue(logLines.any { it.startsWith("SDKTransactionState: Sale") && "Confirm" in it })
        assertTrue(logLines.any { it.startsWith("OnlineProcessStep: Completed") })
    }

    // Service code 101: the SDK's default decider asks for no PIN; the caller's asks for one
    @Test
    fun callersSwipePinDeciderDecidesTheSwipePin() {
        val approved = transaction(SDKTransactionType.Sale, "15.00", card(QPOSService.Card.Entry.SWIPE, "101", pin = "4321")) {
            (it as ConfirmTransaction.Sale).confirm(saleConfirmation("S1"))
        }.last() as TransactionApproved.Sale

        assertEquals(listOf("101"), pinAskedFor)
        assertTrue((approved.cardData as SDKTransactionCard.Magnetic).pinProvided)
    }

    @Test
    fun negativeUpdatedAmountIsAnInvalidParameterTheMerchantCanCorrect() {
        val states = transaction(SDKTransactionType.Sale, "15.00") {
            (it as ConfirmTransaction.Sale).confirm(saleConfirmation("S1", updatedAmount = BigDecimal("-1")))
        }
        val error = states.last() as SDKTransactionState.RecoverableError
        assertEquals("Updated amount must not be negative", (error.error as SDKTransactionError.InvalidParameter).message)
        assertNull(gateway.approved("S1"))

        error.recover()
        await { states.last() as? ConfirmTransaction.Sale }.confirm(saleConfirmation("S1"))

        await { states.last() as? TransactionApproved.Sale }
        assertTrue(gateway.approved("S1")!!.confirmed)
    }

    // The Qpos family's configuration succeeds in QposSaleTest
    @Test
    fun firmwareBundleForAnotherModelIsAnInvalidConfiguration() {
        val zip = File(app.filesDir, "bundle.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            mapOf(
                "manifest.json" to """{"configurations": [{"configType": "FIRMWARE", "configFormat": "FIRMWARE_FILE",
                    "hardwareVersion": "2.0", "softwareVersion": "DspreadAlbeLor", "files": {"FIRMWARE_ASC": "fw.asc"}}]}""",
                "fw.asc" to "F".repeat(100)
            ).forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        val configStates = CopyOnWriteArrayList<SDKReaderConfiguratorState>()
        SDKReaderConfiguratorFactory.createConfigurator(object : SDKReaderConfiguratorListener {
            override fun onReaderConfiguratorStateChanged(state: SDKReaderConfiguratorState) {
                configStates.add(state)
                when (state) {
                    is SDKReaderConfiguratorState.DeviceRequired -> state.provideDevice(reader)
                    is SDKReaderConfiguratorState.ConfigurationRequired -> state.provideConfiguration(
                        SDKQposReader.ConfigurationFactory.qposFirmwareFiles(SDKConfigurationFile(zip.path, SDKConfigurationFile.Source.Storage))
                    )
                    else -> Unit
                }
            }

            override fun onReaderStateChanged(state: SDKReaderState) = Unit
        })

        val error = await { configStates.lastOrNull() as? SDKReaderConfiguratorState.RecoverableError }.error
        assertTrue(error.toString(), error is SDKReaderConfiguratorError.InvalidConfiguration)
    }
}
