/*
 * Thrown by OneTimeFunction when it has run, been discarded or its version is invalid.
 */
package com.ixvaza.cps.utils.function

class FunctionWasConsumedException : RuntimeException("Function was already consumed")
