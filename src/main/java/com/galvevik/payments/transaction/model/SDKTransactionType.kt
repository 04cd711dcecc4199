/*
 * Kinds of transaction, mirroring the Sale, Refund and Cancel state variants.
 */
package com.galvevik.payments.transaction.model

enum class SDKTransactionType {
    Sale, Refund, Cancel
}
