/*
 * Reads the PIN prompt from the app's string resources through the given Context, on every access.
 */
package com.ixvaza.reader.qpos.hardware

import android.content.Context
import com.ixvaza.readerqpos.R

class QposPinTextsDefault(private val context: Context) : QposPinTexts {
    override val enterPin: String
        get() = context.getString(R.string.enter_pin)
}
