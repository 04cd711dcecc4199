/*
 * Whether a card is used as credit or as debit.
 */
package com.ixvaza.payments.transaction.model

enum class CardType {
    CREDIT,
    DEBIT
}
