package com.ixvaza.cps.utils.resulthandler

import android.content.Intent

abstract class ResultAuthority {

    protected val callbacks: MutableList<Callback> = ArrayList()

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    /** Launches the intent and returns its request code. */
    abstract fun request(intent: Intent): Int

    interface Callback {
        /** Returns true when the result was consumed; the callback is then removed. */
        fun onResult(code: Int, result: Int, data: Intent?): Boolean
    }
}
