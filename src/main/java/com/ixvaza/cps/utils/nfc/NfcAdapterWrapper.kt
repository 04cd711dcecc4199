/*
 * Looks up the device's default NFC adapter again on every call to report whether one exists and
 * whether it is enabled, and hands the adapter out only when one exists.
 */
package com.ixvaza.cps.utils.nfc

import android.content.Context
import android.nfc.NfcAdapter

class NfcAdapterWrapper(private val context: Context) {

    fun isNfcAvailable(): Boolean =
        NfcAdapter.getDefaultAdapter(context) != null

    fun isNfcEnabled(): Boolean =
        NfcAdapter.getDefaultAdapter(context)?.isEnabled?: false

    fun getNfcAdapter(): NfcAdapter {
        if (!isNfcAvailable()) {
            throw IllegalStateException("Nfc is not available")
        }
        return NfcAdapter.getDefaultAdapter(context)
    }
}
