/*
 * Routes every SDKLogger call to the Android debug log under one fixed tag, folding the caller's
 * tag and level into the message.
 */
package tdk.sdkIxvaza.main.sdk_ixvaza

import android.util.Log
import com.galvevik.payments.transaction.logger.SDKLogger

internal class LoggerDev: SDKLogger {
    override fun log(tag: String, message: String, level: SDKLogger.LogLevel) {
        Log.d("LoggerTdkDev", "[$tag][$level]$message")
    }
}
