/*
 * Swipe data from the reader. The body properties only copy constructor fields under other names.
 * They are set once at construction and take no part in equals or hashCode.
 */
package com.ixvaza.reader.dspread.model

data class DspreadSwipeResult(
    val maskedPan: String?,
    val cardholderName: String?,
    val serviceCode: String?,
    val pinData: DspreadPinData?,
    val expiryDate: String?,
    val trackKsn: String?,
    val encTrack1: String?,
    val encTrack2: String?
) {
    val cardNumber: String? = maskedPan
    val cardHolderName: String? = cardholderName
    val expireDate: String? = expiryDate
    val encTrackData1: String? = encTrack1
    val encTrackData2: String? = encTrack2
}
