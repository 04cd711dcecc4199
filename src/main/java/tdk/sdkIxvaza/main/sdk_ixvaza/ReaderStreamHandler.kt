/*
 * Pushes ReaderStateModel maps to a Flutter event channel. The sink is set on listen and cleared
 * on cancel, so sends made meanwhile are dropped.
 */
package tdk.sdkIxvaza.main.sdk_ixvaza

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink

class ReaderStreamHandler: EventChannel.StreamHandler
{
    private val LOG_NAME = "ReaderStreamHandler"
    var sink: EventSink? = null

    // This is a no-op when no listener is attached.
    fun sendInfoReader(data:ReaderStateModel) {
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
