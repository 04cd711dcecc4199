/*
 * Marks whether a card was reported as credit or debit.
 */
package com.galvevik.payments.transaction.model.reader.card

enum class SDKCardType { CREDIT, DEBIT }
