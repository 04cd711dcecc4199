package com.ixvaza.cps.model.model.transaction.card

/**
 * An EMV application on the card; implemented by EmvAppIndexed and EmvAppSelected.
 */
interface EmvApp {
    val app: String
    val mAppName: String?
    /** The name, or the app id when the reader gave none. */
    val appName: String get() = mAppName ?: app
}
