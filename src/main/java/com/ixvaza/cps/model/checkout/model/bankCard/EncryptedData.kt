package com.ixvaza.cps.model.checkout.model.bankCard

/**
 * Encrypted card data or PIN block. The scheme follows from what comes with it: a KSN means
 * DUKPT, a wrapped key means DYNAMIC_KEY, neither means FIXED_KEY.
 */
class EncryptedData(
    val encryptedData: String?,
    val ksn: String? = null,
    val encryptedKey: EncryptedKey? = null
) {
    enum class Type { DUKPT, DYNAMIC_KEY, FIXED_KEY }

    class KeyId(val id: String)

    class EncryptedKey(val usedKeyId: KeyId, val encryptedKey: String)

    val type: Type
        get() = when {
            ksn != null -> Type.DUKPT
            encryptedKey != null -> Type.DYNAMIC_KEY
            else -> Type.FIXED_KEY
        }

    override fun toString(): String = "EncryptedData(type=$type, ksn=$ksn)"
}
