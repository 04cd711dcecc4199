package com.galvevik.payments.transaction.model

/** The establishment (payee) data */
data class SDKEstablishment(

    /**
     * Address of the merchant
     * The address could be required for some establishments in some countries
     */
    val address: SDKAddress?,

    /** Business Category Code (BCC) of the merchant */
    val businessCategoryCode: String?,

    /**
     * Merchant document number e.g. CNPJ in Brazil
     * Nullable means that may be required according to regional requirements
     */
    val docNumber: String?,

    /** Type of document e.g. CNPJ in Brazil. Nullable as per @param docNumber */
    val docType: String?,

    /** Optional merchant email to be printed in the receipt */
    val email: String? = null,

    /** Merchant legal name */
    val legalName: String,

    /** Optional phone number of the merchant to be printed in the receipt */
    val phoneNumber: String? = null,

    /** Merchant trade name. Nullable as per @param docNumber */
    val tradeName: String?,

    /** The type of merchant */
    val type: Type,

    val intermediary: SDKEstablishment? = null

) {

    /**
     * Every establishment, including one nested through intermediary, carries its own Type. Entry
     * names and order feed name() and ordinal, so renaming or reordering changes any value derived
     * from them.
     */
    enum class Type {
        EndMerchant,
        Intermediary
    }
}
