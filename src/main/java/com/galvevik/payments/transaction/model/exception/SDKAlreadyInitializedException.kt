/*
 * Plain Exception subclass with no message or cause; callers match on type.
 */
package com.galvevik.payments.transaction.model.exception

class SDKAlreadyInitializedException : Exception()
