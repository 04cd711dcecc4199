/*
 * Lets a running reader configuration be aborted; @Throws exposes both abort exceptions to Java
 * callers as checked exceptions.
 */
package com.galvevik.payments.transaction.model.reader.configuration

import com.ixvaza.payments.transaction.model.exception.CannotAbortException
import com.galvevik.payments.transaction.model.exception.SDKCannotAbortException

interface SDKReaderConfigurator {
    @Throws(SDKCannotAbortException::class, CannotAbortException::class)
    fun abort()
}
