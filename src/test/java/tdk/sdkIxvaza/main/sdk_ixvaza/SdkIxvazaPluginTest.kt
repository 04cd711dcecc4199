/*
 * Drives the Flutter plugin the way Dart would, through the method and event channels of the
 * engine held by a Robolectric MainActivity, against a GatewayStandIn and an AlbeLorReader. Each
 * event channel is listened to when the test instance is built, so every event lands in its list
 * in arrival order. call returns a reply only when the handler answers before invokeMethod
 * returns. Longer work is awaited with until, which steps the paused main looper while the reader
 * and gateway threads run. The payment tests chain initialize, scanFindsReader, pay, the card read
 * and confirm in that order, each step needing the one before.
 */
package tdk.sdkIxvaza.main.sdk_ixvaza

import android.bluetooth.BluetoothAdapter
import android.os.Build
import android.os.Looper
import com.albelor.xpos.MPOSService
import com.example.proto1.MainActivity
import com.galvevik.payments.transaction.SdkFixtures.bluetoothOn
import com.galvevik.payments.transaction.SdkFixtures.osFinds
import com.galvevik.payments.transaction.model.exception.SDKInitializationException
import com.galvevik.payments.transaction.scanService.SDKDeviceScanServiceFactory
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.albelor.AlbeLorReader
import stubs.gateway.GatewayStandIn
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The plugin's jobs, called through the engine stand-in's messenger as Dart would call them. */
@RunWith(RobolectricTestRunner::class)
class SdkIxvazaPluginTest {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val engine = activity.get().flutterEngine
    /**
     * Built with TOKEN, the same value dataPayment sends as its jwt.
     */
    private val gateway = GatewayStandIn(TOKEN)
    /**
     * listen reads engine, so these fields must stay declared after it; registering here catches
     * the events of each test's first call.
     */
    private val trx = listen("trx_state_sdk_channel")
    private val readerStates = listen("reader_state_sdk_channel")
    private val cards = listen("card_data_sdk_channel")
    private val devices = listen("devices_sdk_channel")

    @After
    fun stop() {
        activity.destroy()
        gateway.stop()
        // The reader driver is one per process: a sale that ends in an error leaves it connected to this test's reader.
        MPOSService.getInstance(MPOSService.CommunicationMode.BLUETOOTH).disconnectBT()
    }

    /** Dart's invokeMethod: the reply's value, "error:<code>" or NOT_IMPLEMENTED. */
    private fun call(method: String, arguments: Map<String, Any>? = null): Any? {
        // Stays null if the handler has not replied by the time invokeMethod returns; error
        // replies keep only their code, so tests compare with "error:error".
        var reply: Any? = null
        engine.invokeMethod("sdk_ixvaza", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { reply = "error:$errorCode" }
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        return reply
    }

    /**
     * A CopyOnWriteArrayList lets the test thread read the events while more are added; error and
     * end-of-stream events are dropped.
     */
    private fun listen(channel: String) = CopyOnWriteArrayList<Any?>().also { events ->
        engine.listen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = Unit
            override fun endOfStream() = Unit
        })
    }

    /**
     * Advances the paused main looper's clock by millis, running every task that falls due;
     * idleFor(0) runs only what is due now.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until done (the reader and the gateway answer on their own threads). */
    private fun until(what: String, done: () -> Boolean) {
        // Gives up after 20 s of wall time, reporting the trx and reader state histories; each
        // round runs 10 ms of looper time, then sleeps 5 ms so the other threads can work.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what; trx ${trx.states()}, reader ${readerStates.states()}" }
            idleFor(10)
            Thread.sleep(5)
        }
    }

    /**
     * Formats each event map as "stateId phaseId codeError", trimmed when there is no codeError:
     * stateId CONNECTING with phaseId END gives "CONNECTING END". An event that is not a map
     * throws.
     */
    private fun List<Any?>.states() = map { (it as Map<*, *>).let { state -> "${state["stateId"]} ${state["phaseId"]} ${state["codeError"] ?: ""}".trim() } }

    private fun initialize() = call("initialize", mapOf("url" to gateway.start()))

    /** Dart begins a scan and the OS finds the reader (Bluetooth on, permissions granted, location on). */
    private fun scanFindsReader() {
        bluetoothOn()
        assertEquals(true, call("beginScanDevice"))
        // Runs whatever beginScanDevice left on the main looper before discovery is checked.
        idleFor(0)
        assertTrue(adapter.isDiscovering)
        osFinds(MAC, NAME)
        until("reader on devices_sdk_channel") { devices.isNotEmpty() }
    }

    /** initialize, scan, then payWithSdk with the reader stand-in at the reader's address, holding card if given. */
    private fun pay(card: AlbeLorReader.Card?): AlbeLorReader {
        initialize()
        scanFindsReader()
        // Hardware HW2, firmware 1.0, battery 80 percent, not charging. It is attached before
        // payWithSdk so the socket's far end is ready when the plugin connects. A null card leaves
        // the reader polling.
        val reader = AlbeLorReader("HW2", "1.0", 80, false)
        reader.attachTo(MAC)
        card?.let(reader::present)
        assertEquals(true, call("payWithSdk", mapOf("amount" to 1500, "deviceId" to MAC)))
        return reader
    }

    private fun payUntilCardRead() {
        // A chip card whose expiry is YYMM (2812) and whose service code is 201.
        pay(AlbeLorReader.Card(AlbeLorReader.Kind.CHIP, "4111111111111111", "DOE/JOHN", "2812", "201"))
        until("card data") { cards.isNotEmpty() }
    }

    /** Dart confirms the read card; returns the sale's outcome (the END of its approval or of its error). */
    private fun confirm(dataPayment: HashMap<String, Any>): Map<*, *> {
        assertEquals(true, call("sendConfirmTransactionToSdk", mapOf("dataPayment" to dataPayment)))
        var outcome: Map<*, *>? = null
        until("sale outcome") {
            // Earlier BEGIN/END pairs are skipped: the outcome is the last END that is either an
            // error or the approved sale.
            outcome = trx.map { it as Map<*, *> }
                .lastOrNull { it["phaseId"] == "END" && (it["isError"] == true || it["stateId"] == "TRANSACTIONAPPROVED_SALE") }
            outcome != null
        }
        return outcome!!
    }

    @Test
    fun platformVersion() {
        assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))
    }

    @Test
    fun echoReturnsDataAndWantsIt() {
        assertEquals(mapOf("n" to 1), call("getEchoPlugin", mapOf("data" to mapOf("n" to 1))))
        assertEquals("error:error", call("getEchoPlugin", emptyMap()))
    }

    @Test
    fun randomNumbersFlowWhileListenedAndStopOnCancel() {
        val numbers = listen("random_number_channel")
        idleFor(3_500)
        // 3.5 s of looper time is expected to yield four numbers.
        assertEquals(4, numbers.size)
        assertTrue(numbers.all { it as Int in 0..8 })

        engine.cancel("random_number_channel", null)
        // Zero means nothing is left scheduled on the main looper once the channel is cancelled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun initializeStartsTheSdk() {
        // Before initialize, stopScanDevice replies with error code "error".
        assertEquals("error:error", call("stopScanDevice"))
        assertEquals(true, initialize())
        assertEquals(true, call("stopScanDevice"))
    }

    @Test
    fun scanReportsTheReaderAndStops() {
        initialize()
        scanFindsReader()
        // devices_sdk_channel sent one event: a list holding the single found device.
        assertEquals(listOf(listOf(mapOf("id" to MAC, "name" to NAME))), devices)
        idleFor(0) // the plugin stops scanning at the first device
        assertFalse(adapter.isDiscovering)

        // A second scan can be started and is ended by stopScanDevice.
        assertEquals(true, call("beginScanDevice"))
        idleFor(0)
        assertTrue(adapter.isDiscovering)
        assertEquals(true, call("stopScanDevice"))
        idleFor(0)
        assertFalse(adapter.isDiscovering)
    }

    @Test
    fun payStreamsStatesAndCardThenConfirmedSaleIsApproved() {
        payUntilCardRead()
        // trx is compared whole and in order, while readerStates only has to contain its two
        // states, so other reader states may come between.
        assertEquals(
            listOf("DEVICEREQUIRED BEGIN", "DEVICEREQUIRED END", "READCONFIGREQUIRED BEGIN", "READCONFIGREQUIRED END",
                "CONFIRMTRANSACTION_SALE BEGIN", "CONFIRMTRANSACTION_SALE END"),
            trx.states()
        )
        assertTrue(readerStates.states().containsAll(listOf("CONNECTING END", "CONNECTED_WAITINGFORCARD END")))
        val card = cards.single() as Map<*, *>
        // The PAN is masked to its first six and last four digits.
        assertEquals(mapOf("cardHolderName" to "DOE/JOHN", "cardReadMode" to "Chip", "maskedPan" to "411111******1111", "hasChip" to true), card)

        assertEquals("TRANSACTIONAPPROVED_SALE", confirm(dataPayment())["stateId"])
        assertTrue(gateway.approved("REF-1")!!.confirmed)
    }

    @Test
    fun saleTheGatewayDeclinesStreamsTheError() {
        payUntilCardRead()
        // An empty legal_name is expected to make the gateway decline, which ends as a recoverable
        // error and leaves no approval under REF-1.
        val error = confirm(dataPayment(legalName = ""))
        assertEquals(listOf("RECOVERABLE_ERROR", true, "DECLINED.OTHER"), listOf(error["stateId"], error["isError"], error["codeError"]))
        assertEquals(null, gateway.approved("REF-1"))
    }

    @Test
    fun abortWhileWaitingForCard() {
        val reader = pay(card = null)
        until("waiting for card") { "CONNECTED_WAITINGFORCARD END" in readerStates.states() && reader.isWaitingForCard }

        assertEquals(true, call("trxAbort"))
        until("abort") { trx.states().any { it.endsWith("END ABORTED") } }
        // With the sale already aborted, a second trxAbort replies false.
        assertEquals(false, call("trxAbort"))
    }

    @Test
    fun releaseAndDetach() {
        initialize()
        assertEquals(true, call("release"))
        // initialize succeeds again after release.
        assertEquals(true, initialize())

        // Once the engine is destroyed, the plugin no longer answers its channel and
        // SDKDeviceScanServiceFactory.create throws SDKInitializationException.
        engine.destroy()
        assertEquals(NOT_IMPLEMENTED, call("getPlatformVersion"))
        assertThrows(SDKInitializationException::class.java) { SDKDeviceScanServiceFactory.create() }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Any method name the plugin has no handler for, such as refund, replies not implemented.
        assertEquals(NOT_IMPLEMENTED, call("refund"))
    }

    private companion object {
        /**
         * What call returns when the handler reports notImplemented.
         */
        const val NOT_IMPLEMENTED = "not implemented"
        const val TOKEN = "jwt-1"
        const val MAC = "00:11:22:AA:BB:CC"
        const val NAME = "SR-0042"

        /** The sale's data as the Flutter app sends them. */
        fun dataPayment(legalName: String = "Shop SA"): HashMap<String, Any> {
            // legalName fills only this map's legal_name, so the decline test can empty it while
            // the rest stays valid.
            val establishment = mapOf(
                "address_line1" to "Av. Siempre Viva 742", "address_line2" to "1", "city" to "CABA", "country_code" to "AR",
                "postal_code" to "1000", "state" to "BA", "business_category_code" to "5411", "doc_number" to "30712345678",
                "doc_type" to "CUIT", "email" to "shop@example.com", "legal_name" to legalName, "phone_number" to "1155550000",
                "trade_name" to "Shop"
            )
            return hashMapOf(
                "merchant" to mapOf("merchant_id" to "M1", "merchant_name" to "Shop"),
                "jwt" to TOKEN, "accountType" to "CC", "applicationKey" to "app-key",
                "cardBrand" to mapOf("brand" to "VISA", "card_type" to "CREDIT"),
                "establishment" to establishment, "intermediary" to establishment + ("legal_name" to "Pay SRL"),
                "installments" to 1, "paymentPlan" to "P1", "refNumber" to "REF-1", "terminalId" to "TERM1", "ticketNumber" to "T1"
            )
        }
    }
}
