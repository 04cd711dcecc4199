package com.ixvaza.cps.apiclient.core

import com.google.gson.JsonElement

/**
 * Consulted before the error handler. A recovered value is delivered through onSuccess.
 */
interface ApiErrorRecover<T> {
    /**
     * Evalua si el response es recuperable o no basandose en el codigo de respuesta y el json de error
     */
    fun canRecover(code: Int, jsonElement: JsonElement?): Boolean

    /**
     * Realiza la recuperacion de la respuesta erronea
     */
    fun recover(code: Int, jsonElement: JsonElement?): T?
}
