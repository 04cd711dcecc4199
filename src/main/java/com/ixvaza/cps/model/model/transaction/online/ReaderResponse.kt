/*
 * Pairs the server's TLV answer with an approval flag. offlineDenied builds a declined response
 * whose "8A025A33" classifies as UnableToGoOnline.
 */
package com.ixvaza.cps.model.model.transaction.online

class ReaderResponse(val serverResponse: ServerTlvResponse, approved: Boolean) {
    val isApproved: Boolean = approved

    override fun toString(): String = "ReaderResponse($serverResponse, approved=$isApproved)"

    companion object {
        /** Declined without reaching the server (ARC "Z3"). */
        fun offlineDenied(): ReaderResponse = ReaderResponse(ServerTlvResponse("", "8A025A33"), false)
    }
}
