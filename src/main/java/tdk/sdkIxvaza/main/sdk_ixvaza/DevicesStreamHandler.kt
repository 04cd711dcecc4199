/*
 * Pushes device lists to a Flutter event channel. onListen stores the sink and onCancel clears it,
 * so updates without a listener are dropped.
 */
package tdk.sdkIxvaza.main.sdk_ixvaza

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink

class DevicesStreamHandler: EventChannel.StreamHandler
{
    private val LOG_NAME = "DevicesStreamHandler"
    var sink: EventSink? = null

    // The whole list goes out as one event, with each DevicesModel converted by its toJson.
    fun sendInfoDevice(data:List<DevicesModel>) {
        sink?.success(data.map { it.toJson() })
    }

    override fun onListen(arguments: Any?, events: EventSink?)
    {
        sink = events
    }

    override fun onCancel(arguments: Any?)
    {
        sink = null
    }
}
