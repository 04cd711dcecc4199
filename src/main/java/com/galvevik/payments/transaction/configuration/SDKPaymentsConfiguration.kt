/*
 * Immutable SDK settings that can only be created through Builder, since the constructor is
 * private. Context, endpoint and reader installers are required at build time, while logger, swipe
 * PIN decider and plugin installers have defaults.
 */
package com.galvevik.payments.transaction.configuration

import android.content.Context
import com.galvevik.payments.transaction.logger.SDKLogger
import com.galvevik.payments.transaction.logger.SDKLoggerStub
import com.galvevik.payments.transaction.model.reader.SDKSwipePinDecider
import com.galvevik.payments.transaction.model.reader.SDKSwipePinDeciderLastServiceCodeDigit

class SDKPaymentsConfiguration private constructor(
    val context: Context,
    val endpoint: String,
    val readerInstallers: Set<SDKReaderInstaller>,
    val swipePinDecider: SDKSwipePinDecider,
    val logger: SDKLogger,
    val pluginInstallers: Set<SDKPluginInstaller>,
) {
    class Builder {
        /**
         * The defaults are a stub logger, SDKSwipePinDeciderLastServiceCodeDigit and no plugins;
         * each is used when its setter is never called.
         */
        private var logger: SDKLogger = SDKLoggerStub()
        private var swipePinDecider: SDKSwipePinDecider = SDKSwipePinDeciderLastServiceCodeDigit()
        private var pluginInstallers: Set<SDKPluginInstaller> = emptySet()

        /**
         * Each call builds a new configuration from the builder's current values, so the builder
         * can be reused.
         */
        fun build(
            context: Context,
            endpoint: String,
            readerInstallers: Set<SDKReaderInstaller>,
        ) =
            SDKPaymentsConfiguration(
                context = context,
                endpoint = endpoint,
                readerInstallers = readerInstallers,
                swipePinDecider = swipePinDecider,
                logger = logger,
                pluginInstallers = pluginInstallers
            )

        /**
         * Setters return the builder itself for chaining, and a later call overwrites an earlier
         * one.
         */
        fun setLogger(logger: SDKLogger) =
            apply { this.logger = logger }

        fun setPluginsInstaller(pluginInstallers: Set<SDKPluginInstaller>) =
            apply { this.pluginInstallers = pluginInstallers }

        fun setSwipePinDecider(swipePinDecider: SDKSwipePinDecider) =
            apply { this.swipePinDecider = swipePinDecider }
    }
}
