package com.galvevik.payments.transaction.model.reader.configuration

import com.galvevik.payments.transaction.model.reader.SDKReaderState

/**
 * A listener for handling updates regarding the state of a reader configuration.
 * It provides notifications for both the configuration process and the reader's state.
 */
interface SDKReaderConfiguratorListener {
    /**
     * Called when the reader configuration state changes.
     *
     * @param state The new state of the configuration, represented by [SDKReaderConfiguratorState].
     */
    fun onReaderConfiguratorStateChanged(state: SDKReaderConfiguratorState)

    /**
     * Called when the reader's state changes.
     *
     * @param state The new state of the reader.
     */
    fun onReaderStateChanged(state: SDKReaderState)
}
