/*
 * Whether a read needs the card already inserted, not inserted, or either.
 */
package com.galvevik.payments.transaction.model.reader

enum class SDKCardInsertionStatus {
    Inserted,
    NotInserted,
    Any,
}
