/*
 * Declares callbacks matching the Android Activity hooks for instance state and activity results.
 */
package com.galvevik.payments.transaction.scanService

import android.content.Intent
import android.os.Bundle

interface SDKDeviceScanServiceCallback{
    fun onSaveInstanceState(outState: Bundle?)
    fun onRestoreInstanceState(savedState: Bundle?)
    fun onActivityResult(code: Int, result: Int, data: Intent?)
}
