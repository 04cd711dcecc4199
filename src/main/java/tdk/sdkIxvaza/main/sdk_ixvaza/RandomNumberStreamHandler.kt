/*
 * While a listener is attached, emits a random digit about once per second. onListen creates a
 * Handler and posts the runnable, each run reschedules itself, and onCancel removes pending
 * callbacks.
 */
package tdk.sdkIxvaza.main.sdk_ixvaza

import android.os.Handler
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import java.util.Random

class RandomNumberStreamHandler: EventChannel.StreamHandler
{
    var sink: EventSink? = null
    // Kept as a single instance so that removeCallbacks in onCancel matches the posted callbacks.
    private val runnable = Runnable { sendNewRandomNumber() }

    var handler: Handler? = null

    fun sendNewRandomNumber()
    {
        // nextInt(9) yields 0 through 8.
        val random = Random().nextInt(9)

        sink?.success(random)
        handler?.postDelayed(runnable, 1000)
    }

    override fun onListen(arguments: Any?, events: EventSink?)
    {
        sink = events

        handler = Handler()
        handler?.post(runnable)
    }

    override fun onCancel(arguments: Any?)
    {
        sink = null
        handler?.removeCallbacks(runnable)
    }
}
