package com.galvevik.payments.transaction.model.reader.configuration

/**
 * Function instance that always returns false.
 */
internal object NeverAborted : () -> Boolean {
    /**
     * Default abort check for states without actions; it never reports an abort.
     */
    override fun invoke(): Boolean {
        return false
    }

}
