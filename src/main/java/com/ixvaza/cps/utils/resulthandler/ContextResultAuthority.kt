/*
 * Gives each activity launch its own request code and passes incoming results to the registered
 * callbacks. The next code survives saveState and restoreState, so codes are not reused after the
 * screen is recreated.
 */
package com.ixvaza.cps.utils.resulthandler

import android.content.Intent
import android.os.Bundle

abstract class ContextResultAuthority(startingCode: Int) : ResultAuthority() {

    private var nextRequestCode = startingCode

    protected abstract fun launchIntent(intent: Intent, code: Int)

    /**
     * Every callback sees each result. Those that return true are removed through the iterator, so
     * removal does not break the loop, and each requester is dropped once its result has arrived.
     */
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val iterator = callbacks.iterator()
        while (iterator.hasNext()) {
            val callback = iterator.next()
            val consumed = callback.onResult(requestCode, resultCode, data)
            if (consumed) {
                iterator.remove()
            }
        }
    }

    /**
     * The code is returned so the caller can match it later. With startingCode 1, the first
     * request returns 1 and the next returns 2.
     */
    override fun request(intent: Intent): Int {
        val code = nextRequestCode
        launchIntent(intent, code)
        nextRequestCode++
        return code
    }

    fun restoreState(savedState: Bundle) {
        nextRequestCode = savedState.getInt(KEY_REQUEST_CODE, nextRequestCode)
    }

    fun saveState(outState: Bundle) {
        outState.putInt(KEY_REQUEST_CODE, nextRequestCode)
    }

    private companion object {
        private const val KEY_REQUEST_CODE = "REQUEST_CODE"
    }
}
