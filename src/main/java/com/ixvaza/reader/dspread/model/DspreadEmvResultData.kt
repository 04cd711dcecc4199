package com.ixvaza.reader.dspread.model

import com.ixvaza.cps.others.tlv.Tlv

/**
 * What the reader hands over when a chip card must go online: extraData is the track KSN (tag C0),
 * applicationData the encrypted track (tag C2), tsi tag 9B and eventBitmap the CVM result (tag
 * 9F34).
 */
data class DspreadEmvResultData(
    val cardNumber: String?,
    val cardholderName: String?,
    val serviceCode: String?,
    val pinData: DspreadPinData?,
    val expiryDate: String?,
    val extraData: String?,
    val aid: String?,
    val applicationData: String?,
    val applicationLabel: String?,
    val applicationPreferredName: String?,
    val tlvs: List<Tlv>?,
    val tsi: String? = null,
    val eventBitmap: String?
)
