/*
 * Models configuration steps as states the caller acts on. States that take an action wrap a
 * callback that only runs through `runIfNotAborted`, which checks the abort function first.
 * `ConfigurationCompleted` and `NonRecoverableError` carry no action and keep the default
 * `NeverAborted`.
 */
package com.galvevik.payments.transaction.model.reader.configuration

import com.ixvaza.cps.utils.function.FunctionWasConsumedException
import com.galvevik.payments.transaction.model.exception.SDKConfigurationAbortedException
import com.galvevik.payments.transaction.model.reader.SDKDevice

sealed class SDKReaderConfiguratorState(private val isAbortedFn: () -> Boolean = NeverAborted) {

    /** Runs [fnToInvoke] unless the configuration was aborted. */
    protected fun runIfNotAborted(fnToInvoke: () -> Unit) {
        // The check runs before invocation, so acting after abort throws
        // `SDKConfigurationAbortedException` and the callback never runs.
        if (isAbortedFn()) throw SDKConfigurationAbortedException()
        try {
            fnToInvoke()
        } catch (_: FunctionWasConsumedException) {
            // This is rethrown without the original as cause, and other exceptions pass through
            // unchanged.
            throw IllegalStateException("Function was consumed")
        }
    }

    class DeviceRequired(
        isAborted: () -> Boolean,
        private val provideDeviceFn: (SDKDevice) -> Unit,
    ) :
        SDKReaderConfiguratorState(isAborted) {
        /**
         * Provides the device to the configuration process.
         *
         * @param device The device to be used.
         */
        fun provideDevice(device: SDKDevice) = runIfNotAborted { provideDeviceFn(device) }

    }

    class ConfigurationRequired(
        isAborted: () -> Boolean,
        private val provideConfigurationFn: (SDKConfigurationFiles) -> Unit,

        ) : SDKReaderConfiguratorState(isAborted) {
        /**
         * Provides the configuration to the configuration process.
         *
         * @param configuration The configuration to be installed.
         */
        fun provideConfiguration(configuration: SDKConfigurationFiles) =
            runIfNotAborted { provideConfigurationFn(configuration) }
    }

    /**
     * A singleton with no callback, so it never throws on abort.
     */
    object ConfigurationCompleted : SDKReaderConfiguratorState()

    class RecoverableError(
        isAborted: () -> Boolean,
        val error: SDKReaderConfiguratorError,
        private val recoverFn: () -> Unit,
    ) :
        SDKReaderConfiguratorState(isAborted) {

        /**
         * This follows the same abort check and consumed-function conversion as the other actions.
         */
        fun recover() {
            runIfNotAborted { recoverFn() }
        }
    }

    /**
     * Exposes only the error, with no recovery callback.
     */
    class NonRecoverableError(val error: SDKReaderConfiguratorError) :
        SDKReaderConfiguratorState()
}
