package com.ixvaza.payments.transaction.model.transaction

/**
 * Thrown by TransactionTotal when a tax is in another currency than the net amount.
 */
class WrongCurrencyException : Exception()
