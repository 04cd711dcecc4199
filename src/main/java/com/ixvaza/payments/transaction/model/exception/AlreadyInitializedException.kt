/*
 * Extends Exception rather than RuntimeException and carries no message or cause.
 */
package com.ixvaza.payments.transaction.model.exception

class AlreadyInitializedException : Exception()
