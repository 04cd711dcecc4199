package com.ixvaza.payments.transaction.model.gateway

/**
 * What a reader model can do, as reported to the gateway. The card readers take a PIN, show a
 * display and read chip, contactless and swipe; the smart POS also prints; a phone reads
 * contactless only. None captures cards or takes keyed or OCR entry.
 */
class GwTerminalCapabilities(model: GwReaderType) {

    data class Authentication(
        val otherAuthenticationCapable: Boolean?,
        val pinEntryCapable: Boolean?,
        val signatureAnalysisCapable: Boolean?
    )

    data class Output(val displayCapable: Boolean?, val printCapable: Boolean?)

    data class Reading(
        val chipCapable: Boolean?,
        val contactlessChipCapable: Boolean?,
        val contactlessMagneticStripeCapable: Boolean?,
        val keyedCapable: Boolean?,
        val ocrCapable: Boolean?,
        val swipeCapable: Boolean?
    )

    private val isCardReader = model != GwReaderType.Phone

    val authentication: Authentication? = Authentication(false, isCardReader, false)
    val cardCaptureCapable: Boolean? = false
    val maxPinLength: Int? = if (isCardReader) 12 else null
    val outputCapabilities: Output? = Output(true, model == GwReaderType.UrovoSmartPos)
    val readingCapabilities: Reading? = Reading(isCardReader, true, true, false, false, isCardReader)
}
