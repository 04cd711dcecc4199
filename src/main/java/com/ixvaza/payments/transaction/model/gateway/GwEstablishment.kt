/*
 * Only legalName and establishmentType are required. intermediary nests another GwEstablishment,
 * so a chain of any depth is serialized together with its outer establishment.
 */
package com.ixvaza.payments.transaction.model.gateway

import java.io.Serializable

data class GwEstablishment(
    val address: GwAddress?,
    val businessCategoryCode: String?,
    val docNumber: String?,
    val docType: String?,
    val email: String?,
    val legalName: String,
    val phoneNumber: String?,
    val tradeName: String?,
    val establishmentType: Type,
    val intermediary: GwEstablishment?
) : Serializable {
    enum class Type {
        EndMerchant,
        Intermediary
    }
}
