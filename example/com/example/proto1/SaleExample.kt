// The README's example: one card sale, run with `mvn -q -Pexample test`. It does the host's part: starts MainActivity
// under Robolectric (the FlutterActivity stand-in attaches the plugin), starts the gateway and AlbeLor reader
// stand-ins, does the OS's part of the Bluetooth scan and sends on "sdk_ixvaza" what Dart would, printing every reply
// and event.
package com.example.proto1

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.albelor.AlbeLorReader
import stubs.gateway.GatewayStandIn
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SaleExample {
    /**
     * setup() takes MainActivity through its creation lifecycle before flutterEngine is read;
     * every call and listen below goes through this one engine.
     */
    private val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
    /**
     * Each successful event from every listened channel, in arrival order; copy-on-write lets
     * await iterate a snapshot while sinks append.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    /**
     * Nothing waits for the reply, which is only printed; the test paces itself on events through
     * await instead. Null arguments print as an empty string.
     */
    private fun call(method: String, arguments: Map<String, Any>? = null) {
        println("-> $method ${arguments ?: ""}")
        engine.invokeMethod("sdk_ixvaza", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = println("<- $method: $result")
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                println("<- $method: error $errorCode $errorMessage")
            override fun notImplemented() = println("<- $method: not implemented")
        })
    }

    /**
     * Subscribes with null arguments; only success events are recorded, so errors and end of
     * stream are printed but can never satisfy await.
     */
    private fun listen(channel: String) = engine.listen(channel, null, object : EventChannel.EventSink {
        override fun success(event: Any?) {
            println("<< $channel: $event")
            events.add(channel to event)
        }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = println("<< $channel: error $errorCode")
        override fun endOfStream() = println("<< $channel: end")
    })

    /** Runs the app's main looper (the reader and the gateway answer on their own threads) until an event matches. */
    private fun await(channel: String, match: (Any?) -> Boolean): Any? {
        // Wall-clock deadline of 30 s; each pass advances the main looper by 10 ms of its clock,
        // then sleeps 5 ms of real time for the other threads.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            // The whole list is scanned each pass, so an event recorded before await was called
            // still matches.
            events.firstOrNull { it.first == channel && match(it.second) }?.let { return it.second }
            // Any recorded map event with "isError" true aborts the wait, even one from a channel
            // other than the one awaited.
            check(events.none { (it.second as? Map<*, *>)?.get("isError") == true }) { "the sale failed" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        error("nothing came on $channel")
    }

    /**
     * A state counts only at its END phase: an event with the right stateId but another phaseId
     * keeps the wait going.
     */
    private fun awaitState(channel: String, stateId: String) =
        await(channel) { (it as Map<*, *>)["stateId"] == stateId && it["phaseId"] == "END" }

    @Test
    fun sale() {
        // The token given here is the same "jwt-1" sent later in the confirmation payload.
        val gateway = GatewayStandIn("jwt-1")
        val reader = AlbeLorReader("HW2", "1.0", 80, false)
        // All four channels are listened to before the first call, so events from initialize
        // onward are recorded.
        listOf("devices_sdk_channel", "trx_state_sdk_channel", "reader_state_sdk_channel", "card_data_sdk_channel")
            .forEach(::listen)

        // Whatever gateway.start() returns goes to the plugin as "url".
        call("initialize", mapOf("url" to gateway.start()))

        // The OS's part of the scan: Bluetooth on, permissions granted, location on, the reader found nearby.
        val app = RuntimeEnvironment.getApplication()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        call("beginScanDevice")
        // Runs what beginScanDevice posted to the main looper before the found-device broadcast is
        // sent.
        shadowOf(Looper.getMainLooper()).idle()
        val found = adapter.getRemoteDevice("00:11:22:AA:BB:CC")
        shadowOf(found).setName("SR-0042")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        // With a match that accepts anything, the first event on the devices channel wins, and the
        // id of its first entry is used.
        val deviceId = ((await("devices_sdk_channel") { true } as List<*>).first() as Map<*, *>)["id"] as String

        // The reader is bound to that id before payWithSdk, which names the same deviceId.
        reader.attachTo(deviceId)
        call("payWithSdk", mapOf("amount" to 1500, "deviceId" to deviceId))
        // The card is presented only once the reader state reports waiting for a card at its END
        // phase.
        awaitState("reader_state_sdk_channel", "CONNECTED_WAITINGFORCARD")
        println("(the customer inserts a chip card)")
        reader.present(AlbeLorReader.Card(AlbeLorReader.Kind.CHIP, "4111111111111111", "DOE/JOHN", "2812", "201"))

        awaitState("trx_state_sdk_channel", "CONFIRMTRANSACTION_SALE")
        val establishment = mapOf(
            "address_line1" to "Av. Siempre Viva 742", "address_line2" to "1", "city" to "CABA", "country_code" to "AR",
            "postal_code" to "1000", "state" to "BA", "business_category_code" to "5411", "doc_number" to "30712345678",
            "doc_type" to "CUIT", "email" to "shop@example.com", "legal_name" to "Shop SA", "phone_number" to "1155550000",
            "trade_name" to "Shop"
        )
        // The payment data is sent only after CONFIRMTRANSACTION_SALE ends. "intermediary" is the
        // establishment map with "legal_name" replaced, since adding a pair to a map overrides
        // that key.
        call("sendConfirmTransactionToSdk", mapOf("dataPayment" to hashMapOf(
            "merchant" to mapOf("merchant_id" to "M1", "merchant_name" to "Shop"),
            "jwt" to "jwt-1", "accountType" to "CC", "applicationKey" to "app-key",
            "cardBrand" to mapOf("brand" to "VISA", "card_type" to "CREDIT"),
            "establishment" to establishment, "intermediary" to establishment + ("legal_name" to "Pay SRL"),
            "installments" to 1, "paymentPlan" to "P1", "refNumber" to "REF-1", "terminalId" to "TERM1", "ticketNumber" to "T1"
        )))
        // The sale counts as done only when TRANSACTIONAPPROVED_SALE reaches END; any error event
        // fails it earlier.
        awaitState("trx_state_sdk_channel", "TRANSACTIONAPPROVED_SALE")

        // The plugin is released before the gateway stops.
        call("release")
        gateway.stop()
    }
}
