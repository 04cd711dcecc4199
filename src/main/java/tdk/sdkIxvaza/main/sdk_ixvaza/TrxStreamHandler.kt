/*
 * Keeps the sink of the current Dart listener and forwards transaction states to it; with no
 * listener, sendInfoTrx drops each update silently.
 */
package tdk.sdkIxvaza.main.sdk_ixvaza

import io.flutter.plugin.common.EventChannel

class TrxStreamHandler : EventChannel.StreamHandler {
    private val LOG_NAME = "TrxStreamHandler"
    var sink: EventChannel.EventSink? = null

    fun sendInfoTrx(data: TrxStateModel) {
        sink?.success(data.toJson())
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }
}
