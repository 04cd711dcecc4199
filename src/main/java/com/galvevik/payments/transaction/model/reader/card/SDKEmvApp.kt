/*
 * Common view of an EMV application: its identifier and display name.
 */
package com.galvevik.payments.transaction.model.reader.card

sealed interface SDKEmvApp {
    val app: String
    val appName: String
}
