/*
 * Describes why online processing of a card transaction failed: either a decline with its codes,
 * or one of a fixed set of other reasons. Every error keeps the ConfigurableReader involved and an
 * optional message. Other values are made through companion factories, each of which fixes the
 * reason.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.onlineProcess

import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader

/**
 * The private constructor limits subclasses to the two nested here, so a when over this type only
 * needs those two branches.
 */
sealed class OnlineProcessError private constructor(
    val configurableReader: ConfigurableReader,
    val message: String? = null
) {

    /**
     * Both code and processorCode are nullable, so a decline can carry neither, one, or both
     * codes.
     */
    class OnlineDeclined(
        val code: String?,
        val processorCode: String?,
        configurableReader: ConfigurableReader,
        message: String?,
    ) : OnlineProcessError(configurableReader, message)

    class Other(
        val reason: Reason,
        configurableReader: ConfigurableReader,
        message: String?
    ) : OnlineProcessError(configurableReader, message) {

        enum class Reason {
            InvalidData,
            ServerError,
            Unauthorized,
            OfflineDeclined,
            UnableToGoOnline,
        }

        /**
         * Each factory pairs one Reason with the given reader. When no message is passed, it is
         * null.
         */
        companion object {

            fun invalidData(configurableReader: ConfigurableReader, message: String? = null) =
                Other(Reason.InvalidData, configurableReader, message)

            fun serverError(configurableReader: ConfigurableReader, message: String? = null) =
                Other(Reason.ServerError, configurableReader, message)

            fun unauthorized(configurableReader: ConfigurableReader, message: String? = null) =
                Other(Reason.Unauthorized, configurableReader, message)

            fun offlineDeclined(configurableReader: ConfigurableReader, message: String? = null) =
                Other(Reason.OfflineDeclined, configurableReader, message)

            fun unableToGoOnline(configurableReader: ConfigurableReader, message: String? = null) =
                Other(Reason.UnableToGoOnline, configurableReader, message)
        }

        /**
         * Shows only the reason and leaves out the message and reader, so logs of this value don't
         * include the message text.
         */
        override fun toString() = "${Other::class.simpleName}(reason=$reason)"

    }
}
