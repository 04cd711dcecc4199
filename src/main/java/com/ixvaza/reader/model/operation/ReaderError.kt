/*
 * Carries a reader error category with an optional free-text message.
 */
package com.ixvaza.reader.model.operation

data class ReaderError(val type: ReaderErrorType, val message: String? = null)
