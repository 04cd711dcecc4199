/*
 * CardTransaction.abort declares it with @Throws, so Java callers must handle it.
 */
package com.ixvaza.payments.transaction.model.exception

class CannotAbortException : Exception()
