/*
 * Base class for a single request made through a ResultAuthority: it registers itself, keeps the
 * code returned by the authority, and receives only the result that carries that code. Returning
 * true from onResult lets the authority drop it.
 */
package com.ixvaza.cps.utils.resulthandler

import android.content.Intent

abstract class ResultRequester(private val authority: ResultAuthority) : ResultAuthority.Callback {
    private var requested = false
    /**
     * Stays -1 until a request is made, so no real result can match it before then.
     */
    private var pendingCode = -1

    protected abstract fun handleResult(result: Int, data: Intent?)

    protected fun startRequest(intent: Intent) {
        // A second call throws IllegalArgumentException, so each instance handles exactly one
        // launch.
        require(!requested) { "ResultRequester already requested" }
        requested = true
        // Registers before launching so that a result delivered during the launch is not missed.
        authority.addCallback(this)
        pendingCode = authority.request(intent)
    }

    override fun onResult(code: Int, result: Int, data: Intent?): Boolean {
        if (pendingCode == code) {
            handleResult(result, data)
            return true
        } else {
            return false
        }
    }
}
