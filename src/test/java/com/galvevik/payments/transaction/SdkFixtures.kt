package com.galvevik.payments.transaction

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import com.dspread.xpos.QPOSService
import com.galvevik.payments.transaction.listener.SDKTransactionListener
import com.galvevik.payments.transaction.model.SDKAuthenticationToken
import com.galvevik.payments.transaction.model.SDKConfirmation
import com.galvevik.payments.transaction.model.SDKCurrency
import com.galvevik.payments.transaction.model.SDKEstablishment
import com.galvevik.payments.transaction.model.SDKMerchant
import com.galvevik.payments.transaction.model.SDKMoney
import com.galvevik.payments.transaction.model.SDKTransactionData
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
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFile
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFiles
import com.galvevik.payments.transaction.model.reader.configuration.SDKDeviceConfiguration
import com.galvevik.payments.transaction.model.reader.configuration.SDKDeviceConfigurator
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorFactory
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorListener
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorState
import com.galvevik.payments.transaction.model.scanService.SDKScannerResultListener
import com.galvevik.payments.transaction.scanService.SDKDeviceScanServiceFactory
import java.io.File
import java.math.BigDecimal
import java.util.Hashtable
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared steps of the tests that run the SDK's public calls with a reader stand-in and the gateway stand-in. */
object SdkFixtures {
    const val TOKEN = "token-1"

    /** Runs the main looper until found gives a value; the reader, the SDK and the gateway also work on other threads. */
    fun <T : Any> await(context: () -> Any? = { null }, found: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out; ${context()}" }
            Thread.sleep(10)
        }
    }

    /** The OS's part before a Bluetooth scan: scan permissions granted, location and Bluetooth on. */
    fun bluetoothOn(): BluetoothAdapter {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        return BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
    }

    /** The OS's part of a scan: it finds the device at mac under name. */
    fun osFinds(mac: String, name: String) {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        shadowOf(device).setName(name)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    }

    /** A scan through the SDK's scan service that finds the reader at mac under its name. */
    fun scanReader(mac: String = "00:11:22:33:44:55", name: String = "MPOS-0042"): SDKDevice {
        bluetoothOn()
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
        osFinds(mac, name)
        return await { found.firstOrNull() }.also { scan.stopScanning() }
    }

    /** The scanned reader with the terminal settings of a sale in Argentina. */
    fun scanConfiguredReader() = SDKDeviceConfigurator.deviceWithConfiguration(
        scanReader(), SDKDeviceConfiguration.Builder().countryCode("0032").terminalCapabilities("E0F8C8").build()
    )

    /** The Qpos stand-in switched on as a Qpos Mini (serial "27..."), the model that takes a PIN for a swiped card. */
    fun qposMini(): QPOSService = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH).apply {
        switchOn("00:11:22:33:44:55", "27004242", Hashtable(mapOf(
            "firmwareVersion" to "1.0.0", "hardwareVersion" to "2.0", "bootloaderVersion" to "3.0.0",
            "isCharging" to "false", "batteryPercentage" to "85"
        )))
    }

    /** A Visa credit card for the Qpos stand-in; track 2 equivalent data carries its PAN, expiry and service code. */
    fun qposCard(entry: QPOSService.Card.Entry, serviceCode: String = "201", pin: String? = null, extraTags: String = "") =
        QPOSService.Card(entry, "5A084761739001010119" + "57114761739001010119D3012${serviceCode}1758928889" +
            "5F200F544553542F43415244484F4C444552" + "5F2403301231" + "5F30020$serviceCode" + "4F07A0000000031010" +
            "500B5649534120435245444954" + extraTags, pin)

    /** The holder presents the card once the Qpos stand-in waits for one (an inserted card must come after that). */
    fun QPOSService.presentWhenWaiting(card: QPOSService.Card) {
        await { isWaitingForCard.takeIf { it } }
        presentCard(card)
    }

    /** A configuration bundle (zip in the app's files) of the files and a manifest with the one configuration entry. */
    fun bundle(manifestEntry: String, vararg files: Pair<String, String>, name: String = "bundle.zip"): SDKConfigurationFile {
        val zip = File(RuntimeEnvironment.getApplication().filesDir, name)
        ZipOutputStream(zip.outputStream()).use { out ->
            (files.toList() + ("manifest.json" to """{"configurations": [$manifestEntry]}""")).forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        return SDKConfigurationFile(zip.path, SDKConfigurationFile.Source.Storage)
    }

    /**
     * Runs a reader configuration with the SDK's configurator to its final state; its states go to configStates, the
     * reader's to readerStates. Each request for a configuration gets the next files; a recoverable error is recovered
     * while files are left.
     */
    fun configure(
        device: SDKDevice, vararg files: SDKConfigurationFiles, readerStates: MutableList<SDKReaderState> = CopyOnWriteArrayList(),
        configStates: MutableList<SDKReaderConfiguratorState> = CopyOnWriteArrayList()
    ): SDKReaderConfiguratorState {
        val next = files.iterator()
        SDKReaderConfiguratorFactory.createConfigurator(object : SDKReaderConfiguratorListener {
            override fun onReaderConfiguratorStateChanged(state: SDKReaderConfiguratorState) {
                configStates.add(state)
                when (state) {
                    is SDKReaderConfiguratorState.DeviceRequired -> state.provideDevice(device)
                    is SDKReaderConfiguratorState.ConfigurationRequired -> state.provideConfiguration(next.next())
                    is SDKReaderConfiguratorState.RecoverableError -> if (next.hasNext()) state.recover()
                    else -> Unit
                }
            }

            override fun onReaderStateChanged(state: SDKReaderState) {
                readerStates.add(state)
            }
        })
        return await({ configStates }) {
            configStates.lastOrNull()?.takeIf {
                it !is SDKReaderConfiguratorState.DeviceRequired && it !is SDKReaderConfiguratorState.ConfigurationRequired &&
                    !next.hasNext()
            }
        }
    }

    private val merchant = SDKMerchant("merchant-1")
    private val establishment = SDKEstablishment(null, null, null, null, legalName = "Shop SA", tradeName = null, type = SDKEstablishment.Type.EndMerchant)
    private val cardData = SDKAdditionalCardData(SDKCardBrand("VISA"), SDKCardType.CREDIT, null)
    private val timeZone = TimeZone.getTimeZone("GMT-3:00")

    fun saleConfirmation(ref: String = "ref-1", token: String = TOKEN, updatedAmount: BigDecimal? = null) = SDKConfirmation.Sale(
        merchant, establishment, "1", "T1", false, ref, cardData, timeZone, SDKAuthenticationToken(token),
        updatedAmount = updatedAmount, applicationKey = "app-1"
    )

    fun refundConfirmation(ref: String, parentRef: String) = SDKConfirmation.Refund(
        merchant, establishment, "2", "T1", false, ref, cardData, timeZone, parentRef, SDKAuthenticationToken(TOKEN), applicationKey = "app-1"
    )

    fun cancelConfirmation(ref: String, parentRef: String) = SDKConfirmation.Cancel(
        merchant, establishment, "3", "T1", false, ref, cardData, parentRef, SDKAuthenticationToken(TOKEN), timeZone, applicationKey = "app-1"
    )
}

/** A transaction through the SDK's public calls; keeps the transaction and reader states its listener is told. */
class SdkTransaction(type: SDKTransactionType = SDKTransactionType.Sale) : SDKTransactionListener {
    val states = CopyOnWriteArrayList<SDKTransactionState>()
    val readerStates = CopyOnWriteArrayList<SDKReaderState>()
    val intent = SDKTransactionIntentFactory.createTransactionIntent(SDKTransactionData(type), this)

    override fun onTransactionStateChanged(state: SDKTransactionState) {
        states.add(state)
    }

    override fun onReaderStateChanged(state: SDKReaderState) {
        readerStates.add(state)
    }

    fun <T : Any> await(found: () -> T?) = SdkFixtures.await(
        { "states: ${states.map { (it as? SDKTransactionState.RecoverableError)?.error ?: it }}; reader: $readerStates" }, found
    )

    /** Hands in the device and a read config of the ARS amount; returns once the reader waits for a card. */
    fun start(device: SDKDevice, amount: String = "15.00"): SdkTransaction {
        await { states.lastOrNull() as? SDKTransactionState.DeviceRequired }.provideDevice(device)
        await { states.lastOrNull() as? SDKTransactionState.ReadConfigRequired }.provideReadConfig(
            SDKReadConfig(
                60_000, setOf(SDKCardReadMode.Swipe, SDKCardReadMode.Chip, SDKCardReadMode.Nfc),
                transactionTotals = SDKTransactionTotals(SDKMoney(BigDecimal(amount), SDKCurrency.ars()))
            )
        )
        await { readerStates.lastOrNull() as? SDKReaderState.Connected.WaitingForCard }
        return this
    }

    /** Hands the confirmation state to confirm once the card is read; the final state. */
    fun confirm(confirm: (SDKTransactionState.ConfirmTransaction) -> Unit): SDKTransactionState {
        confirm(await { states.lastOrNull() as? SDKTransactionState.ConfirmTransaction })
        return finalState()
    }

    fun confirmSale(confirmation: SDKConfirmation.Sale = SdkFixtures.saleConfirmation()) =
        confirm { (it as SDKTransactionState.ConfirmTransaction.Sale).confirm(confirmation) }

    /** The state the transaction ends in: approved or an error. */
    fun finalState() = await {
        states.lastOrNull()?.takeIf {
            it is SDKTransactionState.TransactionApproved || it is SDKTransactionState.RecoverableError ||
                it is SDKTransactionState.NonRecoverableError
        }
    }
}
