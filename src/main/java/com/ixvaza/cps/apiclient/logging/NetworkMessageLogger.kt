/*
 * Keeps the newest maxLogSize messages in a list guarded by the instance lock. Once the list is
 * full, each log drops the oldest entry, so with a limit of 3 a fourth message evicts the first.
 */
package com.ixvaza.cps.apiclient.logging

class NetworkMessageLogger(private val maxLogSize: Int) {

    private val mMessages: MutableList<NetworkMessage> = mutableListOf()

    private fun logIsFull(): Boolean = mMessages.size == maxLogSize

    @Synchronized
    fun getMessages(): List<NetworkMessage> {
        return mMessages.toList()
    }

    @Synchronized
    fun flush(): List<NetworkMessage> {
        return getMessages().also { mMessages.clear() }
    }

    @Synchronized
    fun log(request: NetworkMessage) {
        if (logIsFull()) {
            mMessages.removeAt(0)
        }
        mMessages.add(request)
    }
}
