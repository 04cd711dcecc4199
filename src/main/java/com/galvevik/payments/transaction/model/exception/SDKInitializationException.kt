/*
 * Unchecked IllegalStateException subclass with no message; callers distinguish it by type.
 */
package com.galvevik.payments.transaction.model.exception

class SDKInitializationException : IllegalStateException()
