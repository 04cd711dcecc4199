/*
 * The three transaction kinds; ConfirmationStep picks its confirmation state from them.
 */
package com.ixvaza.cps.model.model.transaction

enum class TransactionType { Sale, Refund, Cancel }
