package com.ixvaza.reader.dspread.model

import com.ixvaza.cps.others.tlv.Tlv

/**
 * cryptogram holds the encrypted track (tag C2) and genericContactlessData its KSN (tag C0);
 * eventBitmap is the CVM result (tag 9F34).
 */
data class DspreadNfcResult(
    val maskedPan: String?,
    val cardholderName: String?,
    val serviceCode: String?,
    val pinData: DspreadPinData?,
    val expiryDate: String?,
    val cryptogram: String?,
    val genericContactlessData: String?,
    val applicationLabel: String?,
    val applicationPreferredName: String?,
    val aid: String?,
    val dfName: String?,
    val tlvs: List<Tlv>?,
    val eventBitmap: String?
) {
    val cardNumber: String? = maskedPan
    val cardHolderName: String? = cardholderName
    val track: String? = cryptogram
    val trackKsn: String? = genericContactlessData
    val expireDate: String? = expiryDate
    val appLabel: String? = applicationLabel
    val appPreferredName: String? = applicationPreferredName
    val dedicatedFn: String? = dfName
    val tlvList: List<Tlv>? = tlvs
    val cvmResult: String? = eventBitmap
}
