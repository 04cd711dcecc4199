package com.ixvaza.cps.apiclient.logging

/**
 * A request or response kept by NetworkMessageLogger.
 */
interface NetworkMessage {
    val url: String
}
