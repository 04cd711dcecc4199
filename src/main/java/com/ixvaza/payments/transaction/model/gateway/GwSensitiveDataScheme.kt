/*
 * Closed set of encryption schemes: every variant passes encryptedData to the base class, and
 * RSA_AES and DUKPT add their own key fields.
 */
package com.ixvaza.payments.transaction.model.gateway

sealed class GwSensitiveDataScheme(val encryptedData: String){

   class RSA_AES(val keyId: String,
                 val encryptedValue: String,
                 encryptedData: String): GwSensitiveDataScheme(encryptedData)
    /**
     * ksn is nullable.
     */
    class DUKPT(val ksn: String?,
                encryptedData: String): GwSensitiveDataScheme(encryptedData)

    class TDES(encryptedData: String): GwSensitiveDataScheme(encryptedData)
}
