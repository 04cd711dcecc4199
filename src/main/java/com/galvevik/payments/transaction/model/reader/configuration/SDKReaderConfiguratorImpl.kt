/*
 * Bridges a `ReaderConfiguratorIntent`'s two LiveData streams to an SDK listener. Construction
 * subscribes to reader status and configurator state with `observeForever`. Each status is
 * converted to SDK reader state, and each configurator state is converted with the mapper. A
 * `ConfigurationCompleted` or `NonRecoverableError` state detaches both observers, and that final
 * state is still delivered once. `abort` goes straight to the intent.
 */
package com.galvevik.payments.transaction.model.reader.configuration

import androidx.lifecycle.Observer
import com.ixvaza.payments.transaction.model.exception.CannotAbortException
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfiguratorIntent
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfiguratorState
import com.ixvaza.reader.reader.ReaderStatus
import com.galvevik.payments.transaction.mapper.SDKDeviceMapperCollection
import com.galvevik.payments.transaction.mapper.asSdkReaderConfiguratorState
import com.galvevik.payments.transaction.mapper.asSdkReaderState

class SDKReaderConfiguratorImpl(
    private val readerConfigurator: ReaderConfiguratorIntent,
    private val listener: SDKReaderConfiguratorListener,
    private val mapper: SDKDeviceMapperCollection,
) : SDKReaderConfigurator {

    private val readerStatusObserver = Observer<ReaderStatus> {
        listener.onReaderStateChanged(it.asSdkReaderState())
    }

    private val readerConfiguratorStateObserver =
        object : Observer<ReaderConfiguratorState> {

            override fun onChanged(readerConfiguratorState: ReaderConfiguratorState) {
                // Both observers are removed before the listener is called, so no status or state
                // arrives after a terminal one.
                if (readerConfiguratorState is ReaderConfiguratorState.ConfigurationCompleted
                    || readerConfiguratorState is ReaderConfiguratorState.NonRecoverableError
                ) {
                    readerConfigurator.let {
                        it.readerStatus.removeObserver(readerStatusObserver)
                        // `this` is the anonymous observer itself, which is why it is an object
                        // expression and not a lambda.
                        it.readerConfiguratorState.removeObserver(this)
                    }
                }
                try {
                    listener.onReaderConfiguratorStateChanged(
                        readerConfiguratorState.asSdkReaderConfiguratorState(mapper)
                    )
                } catch (_: Exception) {
                    listener.onReaderConfiguratorStateChanged(
                        SDKReaderConfiguratorState.NonRecoverableError(SDKReaderConfiguratorError.InternalError)
                    )
                }

            }


        }

    init {
        // `observeForever` needs no lifecycle owner, and LiveData requires it on the main thread,
        // so construction must happen there.
        readerConfigurator.readerStatus.observeForever(readerStatusObserver)
        readerConfigurator.readerConfiguratorState.observeForever(readerConfiguratorStateObserver)
    }

    /**
     * `CannotAbortException` from the intent propagates unchanged to the caller.
     */
    @Throws(CannotAbortException::class)
    override fun abort() {
        readerConfigurator.abort()
    }


}
