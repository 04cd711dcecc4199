/*
 * Error result for callbacks; its type picks which ApiCallback hook receives it.
 */
package com.ixvaza.cps.apiclient.core

data class ApiError(
    val type: Type,
    val statusCode: Int,
    val message: String? = null,
    val details: String,
    val tlvs: String? = null
) {
    enum class Type {
        SessionExpired, UncontrolledDocumentation, MissingDocumentation, Other
    }
}
