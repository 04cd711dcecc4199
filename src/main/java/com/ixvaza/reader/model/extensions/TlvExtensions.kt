/*
 * Turns a TLV list into one compact uppercase string without spaces.
 */
package com.ixvaza.reader.model.extensions

import com.ixvaza.cps.others.tlv.Tlv
import com.ixvaza.cps.others.tlv.TlvHelper
import java.util.Locale

fun List<Tlv>.toTlvString(): String =
    TlvHelper.getTlvListAsString(this).replace(" ", "").uppercase(Locale.getDefault())
