/*
 * Holds a fixed hex TLV string for each of three card schemes.
 */
package com.ixvaza.reader.qpos.configuration

enum class QposContactlessCvmLimit(val tlv: String) {
    VISA("9F0607A00000000310109F92810E06"),
    MASTERCARD("9F0607A0000000041010DF812606"),
    AMEX("9F0606A000000025019F820906"),
}
