/*
 * Models each step of reader configuration as a sealed state. States that need something from the
 * caller wrap a one-time callback and an abort check. Calling provideDevice, provideConfiguration
 * or recover goes through invokeIfNotAborted, which checks for abort first and only then fires the
 * callback.
 */
package com.ixvaza.payments.transaction.transaction.reader.configuration

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.utils.function.FunctionWasConsumedException
import com.ixvaza.cps.utils.function.OneTimeFunction0
import com.ixvaza.cps.utils.function.OneTimeFunction1
import com.ixvaza.payments.transaction.model.exception.ConfigurationAbortedException

/**
 * The abort check defaults to never aborted, which is what ConfigurationCompleted and
 * NonRecoverableError use; neither exposes an action.
 */
sealed class ReaderConfiguratorState(
    private val abortCheck: () -> Boolean = { false }
) {
    class DeviceRequired(
        val isAborted: () -> Boolean,
        private val provideDeviceFn: OneTimeFunction1<Device, Unit>
    ) : ReaderConfiguratorState(isAborted) {

        fun provideDevice(device: Device) = invokeIfNotAborted {
            provideDeviceFn(device)
        }
    }

    class ConfigurationRequired(
        val isAborted: () -> Boolean,
        private val provideConfigurationFn: OneTimeFunction1<ReaderConfigurationFiles, Unit>
    ) : ReaderConfiguratorState(isAborted) {

        fun provideConfiguration(configuration: ReaderConfigurationFiles) = invokeIfNotAborted {
            provideConfigurationFn(configuration)
        }
    }

    object ConfigurationCompleted : ReaderConfiguratorState()

    class RecoverableError(
        val isAborted: () -> Boolean,
        val error: ReaderConfiguratorError,
        private val recoverFn: OneTimeFunction0<Unit>
    ) : ReaderConfiguratorState(isAborted) {
        fun recover() = invokeIfNotAborted {
            recoverFn()
        }
    }

    class NonRecoverableError(
        val error: ReaderConfiguratorError
    ) : ReaderConfiguratorState()

    // Throws ConfigurationAbortedException without calling the callback when abortCheck returns
    // true. A FunctionWasConsumedException from the callback is rethrown as IllegalStateException
    // without the original exception as its cause.
    protected fun invokeIfNotAborted(fnToInvoke: () -> Unit) {
        if (abortCheck()) {
            throw ConfigurationAbortedException()
        } else {
            try {
                fnToInvoke()
            } catch (e: FunctionWasConsumedException) {
                throw IllegalStateException("Function was consumed")
            }
        }
    }
}
