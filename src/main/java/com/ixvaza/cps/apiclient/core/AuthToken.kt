/*
 * Serializable token with its type; token exposes the private constructor value.
 */
package com.ixvaza.cps.apiclient.core

import java.io.Serializable

data class AuthToken(private val mToken: String,val type: Type): Serializable {

    val token: String = mToken

   enum class Type{
       Bearer
   }
}
