/*
 * Connects Dart to a native payment layer. On engine attach it opens one method channel and five
 * event channels, and builds the stream handlers. It then hands four of those handlers to
 * SdkIxvazaInterface, so that class can push device, reader, transaction and card events back to
 * Dart. onMethodCall reads the arguments, forwards them to the interface and replies at once.
 * Engine detach unregisters every channel and closes the payment layer. Every lateinit field here
 * except activity is set in onAttachedToEngine, so no call can be served before that method runs.
 */
package tdk.sdkIxvaza.main.sdk_ixvaza

import android.app.Activity
import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.HashMap

/**
 * Routes the "sdk_ixvaza" method calls to SdkIxvazaInterface and owns the five event channels
 * that stream data back to Dart.
 */
class SdkIxvazaPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    private lateinit var randomNumberEventChannel: EventChannel
    private lateinit var cardDataSdkEventChannel: EventChannel
    private lateinit var trxSdkEventChannel: EventChannel
    private lateinit var readerSdkEventChannel: EventChannel
    private lateinit var devicesSdkEventChannel: EventChannel

    private lateinit var sdkIxvazaInterface: SdkIxvazaInterface

    private lateinit var cardDataStreamHandler: CardDataStreamHandler
    private lateinit var readerStreamHandler: ReaderStreamHandler
    private lateinit var trxStreamHandler: TrxStreamHandler
    private lateinit var devicesStreamHandler: DevicesStreamHandler

    /**
     * Application context from the engine binding, not the activity; this is the context
     * SdkIxvazaInterface receives.
     */
    private lateinit var context: Context
    /**
     * Set only when an activity attaches; reading it earlier throws because it is lateinit.
     */
    private lateinit var activity: Activity

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "sdk_ixvaza")
        channel.setMethodCallHandler(this)
        randomNumberEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "random_number_channel")
        // This handler is created inline and not kept in a field, unlike the four below, which
        // SdkIxvazaInterface takes by reference.
        randomNumberEventChannel.setStreamHandler(RandomNumberStreamHandler())

        /// CARD DATA
        cardDataSdkEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "card_data_sdk_channel")
        cardDataStreamHandler = CardDataStreamHandler()
        cardDataSdkEventChannel.setStreamHandler(cardDataStreamHandler)

        /// TRX
        trxSdkEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "trx_state_sdk_channel")
        trxStreamHandler = TrxStreamHandler()
        trxSdkEventChannel.setStreamHandler(trxStreamHandler)

        /// READER
        readerSdkEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "reader_state_sdk_channel")
        readerStreamHandler = ReaderStreamHandler()
        readerSdkEventChannel.setStreamHandler(readerStreamHandler)

        /// DEVICE
        devicesSdkEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "devices_sdk_channel")
        devicesStreamHandler = DevicesStreamHandler()
        // The interface is built last because its constructor takes the handlers created above;
        // building it first would read uninitialized lateinit fields.
        devicesSdkEventChannel.setStreamHandler(devicesStreamHandler)

        ///INTERFACE
        sdkIxvazaInterface = SdkIxvazaInterface(
            context,
            devicesStreamHandler,
            readerStreamHandler,
            trxStreamHandler,
            cardDataStreamHandler
        )
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when {
            call.method == "getPlatformVersion" -> {
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
            }
            call.method == "payWithSdk" -> {
                // A missing amount or deviceId makes !! throw before any reply; toInt truncates a
                // fractional amount, so 12.9 becomes 12.
                val amount = call.argument<Number>("amount")!!.toInt()
                val environment = call.argument<String>("deviceId")!!
                sdkIxvazaInterface.payWithSdk(amount, environment)
                // Replies true as soon as payWithSdk returns, whatever that call did.
                result.success(true)
            }
            call.method == "initialize" -> {
                // The url argument is passed to initialize; if it is missing, the call throws
                // instead of replying.
                val token = call.argument<String>("url")!!
                sdkIxvazaInterface.initialize(token)
                result.success(true)
            }
            call.method == "beginScanDevice" -> {
                sdkIxvazaInterface.beginScanDevice()
                result.success(true)
            }
            call.method == "stopScanDevice" -> {
                sdkIxvazaInterface.stopScanDevice()
                result.success(true)
            }
            call.method == "release" -> {
                sdkIxvazaInterface.release()
                result.success(true)
            }
            call.method == "sendConfirmTransactionToSdk" -> {
                // dataPayment is read as a string-keyed HashMap and passed on unchanged; a null
                // value throws.
                val dataPayment = call.argument<HashMap<String, Any>>("dataPayment")!!
                sdkIxvazaInterface.sendConfirmTransactionToSdk(dataPayment)
                result.success(true)
            }
            call.method == "getEchoPlugin" -> {
                // Replies with the data argument exactly as received; a null value throws instead.
                val data = call.argument<Any>("data")!!
                result.success(data)
            }
            call.method == "trxAbort" -> {
                // Unlike the other commands, this replies with whatever trxAbort returns rather
                // than a fixed true.
                result.success(sdkIxvazaInterface.trxAbort())
            }
            else -> {
                // Any other method name, including a misspelled one, gets notImplemented, which
                // Dart receives as a MissingPluginException.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        randomNumberEventChannel.setStreamHandler(null)
        devicesSdkEventChannel.setStreamHandler(null)
        cardDataSdkEventChannel.setStreamHandler(null)
        readerSdkEventChannel.setStreamHandler(null)
        trxSdkEventChannel.setStreamHandler(null)
        // Every channel opened in onAttachedToEngine is unregistered before closeSDKPayments shuts
        // down the payment layer.
        sdkIxvazaInterface.closeSDKPayments()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Only the activity is recorded; the config-change and detach callbacks below leave it as
        // it is.
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivity() {}


}
