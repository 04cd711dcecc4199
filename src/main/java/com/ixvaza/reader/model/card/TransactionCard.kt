/*
 * Holds a card read by a reader in one of two shapes, Emv or Magnetic, over shared fields. equals
 * and hashCode both go through fields(), which each subclass extends with its own values, so the
 * two always agree. The class check makes a card never equal one of the other subclass.
 * withAddedTags builds a new Emv instead of changing one: tags [A] plus [B, C] give [A, B, C], and
 * a null emvAppData gives just [B, C].
 */
package com.ixvaza.reader.model.card

import com.ixvaza.cps.model.checkout.model.bankCard.EncryptedData
import com.ixvaza.cps.model.model.transaction.CardReadMode
import com.ixvaza.cps.model.model.transaction.card.CvmResult
import com.ixvaza.cps.model.model.transaction.card.EmvAppData
import com.ixvaza.cps.others.tlv.Tlv

/**
 * A card as read by the reader. Two cards are equal when all their fields are equal.
 */
sealed class TransactionCard(
    val mode: CardReadMode,
    val maskedPan: String?,
    val expireDate: String?,
    val cardHolderName: String?,
    val serviceCode: String?,
    val trackData: EncryptedData,
    val pinData: EncryptedData?,
    val plainTlvData: List<Tlv>?
) {
    /**
     * Subclasses must append to this list rather than replace it, or equals and hashCode would
     * ignore the shared fields.
     */
    protected open fun fields(): List<Any?> =
        listOf(mode, maskedPan, expireDate, cardHolderName, serviceCode, trackData, pinData, plainTlvData)

    /**
     * Equality of trackData and pinData rests on EncryptedData's own equals.
     */
    override fun equals(other: Any?): Boolean =
        other != null && other::class == this::class && (other as TransactionCard).fields() == fields()

    override fun hashCode(): Int = fields().hashCode()

    /**
     * Chip or contactless card. Its plain TLV data are the EMV tags read with the app.
     */
    class Emv(
        readMode: CardReadMode,
        panMasked: String?,
        expireDate: String?,
        holderName: String?,
        serviceCode: String?,
        val brand: SupportedCardBrand,
        encicryptedData: EncryptedData,
        pinBlock: EncryptedData?,
        emvData: EmvAppData?,
        val cvmResult: CvmResult
    ) : TransactionCard(
        readMode, panMasked, expireDate, holderName, serviceCode, encicryptedData, pinBlock, emvData?.tagList
    ) {
        // The base class keeps only emvData's tagList, so this field is what retains the rest of
        // the EMV app data.
        val emvAppData: EmvAppData? = emvData

        // Only the app is added, because its tags are already in plainTlvData.
        override fun fields() = super.fields() + listOf(brand, emvAppData?.app, cvmResult)

        /**
         * A copy whose EMV tags are followed by the given ones.
         */
        fun withAddedTags(tags: List<Tlv>): Emv = Emv(
            mode, maskedPan, expireDate, cardHolderName, serviceCode, brand, trackData, pinData,
            EmvAppData(emvAppData?.appSelected, emvAppData?.tagList.orEmpty() + tags),
            cvmResult
        )
    }

    /**
     * mode is fixed to Swipe and plainTlvData to null, so isFallback is the only value this class
     * adds.
     */
    class Magnetic(
        panMasked: String?,
        expireDate: String?,
        holderName: String?,
        serviceCode: String?,
        encicryptedData: EncryptedData,
        pinBlock: EncryptedData?,
        val isFallback: Boolean
    ) : TransactionCard(
        CardReadMode.Swipe, panMasked, expireDate, holderName, serviceCode, encicryptedData, pinBlock, null
    ) {
        /**
         * Appending isFallback as the last entry keeps equals and hashCode in step.
         */
        override fun fields() = super.fields() + isFallback
    }
}
