/*
 * Represents the ways transaction processing can fail, with each subtype carrying the reader
 * response and an optional message. Because the class is sealed, a when over it can cover the five
 * subtypes without an else.
 */
package com.ixvaza.payments.transaction.model

import com.ixvaza.cps.model.model.transaction.online.ReaderResponse

sealed class TransactionProcessorError(
    val readerResponse: ReaderResponse,
    val message: String?
) {
    class Unauthorized(readerResponse: ReaderResponse, message: String?) :
        TransactionProcessorError(readerResponse, message)

    class ServerError(readerResponse: ReaderResponse, message: String?) :
        TransactionProcessorError(readerResponse, message)

    class InvalidData(readerResponse: ReaderResponse, message: String?) :
        TransactionProcessorError(readerResponse, message)

    /**
     * Only this subtype adds detail, a decline code and a processor code, both nullable.
     */
    class OnlineDeclined(
        readerResponse: ReaderResponse,
        message: String?,
        val code: String?,
        val processorCode: String?
    ) :
        TransactionProcessorError(readerResponse, message)

    class UnableToGoOnline(readerResponse: ReaderResponse, message: String?) :
        TransactionProcessorError(readerResponse, message)

    /**
     * Prints only the subtype name and message, e.g. "ServerError (message=timeout)", and leaves
     * out the reader response and any codes; these are not data classes, so equality is by
     * identity.
     */
    override fun toString(): String {
        return "${this::class.simpleName} (message=$message)"
    }
}
