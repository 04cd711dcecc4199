/*
 * Pushes CardDataModel maps to a Flutter event channel. onListen stores the sink and onCancel
 * clears it, so sends made without a listener are dropped.
 */
package tdk.sdkIxvaza.main.sdk_ixvaza

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink

class CardDataStreamHandler: EventChannel.StreamHandler
{
    private val LOG_NAME = "CardDataStreamHandler"
    var sink: EventSink? = null

    // Does nothing while sink is null, which is before onListen or after onCancel.
    fun sendInfoCard(data:CardDataModel) {
        sink?.success(data.toJson())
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
