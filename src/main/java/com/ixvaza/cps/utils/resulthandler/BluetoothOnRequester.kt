/*
 * Asks the user to turn Bluetooth on through the system enable dialog and turns the activity
 * result into onTurnedOn or onCanceled. Each instance can make one request only, a limit it
 * inherits from ResultRequester.
 */
package com.ixvaza.cps.utils.resulthandler

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent

class BluetoothOnRequester(authority: ResultAuthority, val callback: Callback) : ResultRequester(authority) {
    override fun handleResult(result: Int, data: Intent?) {
        // Any result other than RESULT_OK, including a dismissed dialog, counts as canceled.
        if (result == Activity.RESULT_OK) {
            callback.onTurnedOn()
        } else {
            callback.onCanceled()
        }
    }

    fun request() {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startRequest(intent)
    }

    interface Callback {
        fun onTurnedOn()
        fun onCanceled()
    }
}
