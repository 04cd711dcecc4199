/*
 * The selected EMV application with its TLV tags; either may be null.
 */
package com.ixvaza.cps.model.model.transaction.card

import com.ixvaza.cps.others.tlv.Tlv

data class EmvAppData(val appSelected: EmvApp?, val tagList: List<Tlv>?) {
    val app: EmvApp? get() = appSelected
}
