/*
 * Exception subclass without message or cause; its type alone carries meaning.
 */
package com.galvevik.payments.transaction.model.exception

class SDKConfigurationAbortedException : Exception()
