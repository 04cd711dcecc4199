/*
 * Carries no message or cause, so the type alone signals the abort.
 */
package com.ixvaza.payments.transaction.model.exception

class TransactionAbortedException : Exception()
