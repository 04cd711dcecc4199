package com.ixvaza.reader.reader.state

import com.ixvaza.reader.reader.ReaderStatus

/**
 * Accepts no operation: every call gets the ReaderState default, an
 * InvalidOperationForCurrentState error.
 */
internal class InvalidOperationReaderState : ReaderState {
    override val status: ReaderStatus
        get() = ReaderStatus.NotConnected
}
