/*
 * Models the ways card confirmation can fail; each case carries the ConfigurableReader that was in
 * use.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.confirmCard

import com.ixvaza.cps.utils.general.versionmanager.Version
import com.ixvaza.payments.transaction.core.transaction.card.step.getReader.ConfigurableReader

sealed class ConfirmationError(
    val configurableReader: ConfigurableReader
) {
    class Rejected(
        configurableReader: ConfigurableReader
    ) : ConfirmationError(configurableReader)

    /**
     * Besides a message, it carries a function that builds a new ConfirmationStep for a given
     * Version.
     */
    class InvalidParameter(
        configurableReader: ConfigurableReader,
        val message: String,
        val cloneConfirmationStep: (Version) -> ConfirmationStep
    ) : ConfirmationError(configurableReader)
}
