/*
 * Declared by SDKTransactionIntent.abort; an Exception subclass with no message or cause.
 */
package com.galvevik.payments.transaction.model.exception

class SDKCannotAbortException : Exception()
