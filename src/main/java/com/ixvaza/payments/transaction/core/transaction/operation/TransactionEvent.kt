/*
 * Has no members, and two instances are equal only when they are the same object.
 */
package com.ixvaza.payments.transaction.core.transaction.operation

class TransactionEvent
