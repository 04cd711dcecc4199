/*
 * Carries everything PaymentsModule.init needs: the Android context, reader and plugin installers,
 * swipe PIN decider, logger, debug flag and API configuration. The constructor is private, so
 * instances come only from Builder. There, required values are parameters of build, and the two
 * optional ones are setters with defaults.
 */
package com.ixvaza.payments.transaction.core.configuration

import android.content.Context
import com.ixvaza.cps.logger.Logger
import com.ixvaza.payments.transaction.configuration.PluginModuleInstaller
import com.ixvaza.payments.transaction.configuration.ReaderModuleInstaller
import com.ixvaza.reader.model.swipePinDecider.SwipePinDeciderLastServiceCodeDigit
import com.ixvaza.reader.reader.SwipePinDecider

class PaymentsConfiguration private constructor(
    val context: Context,
    val readerInstallers: Set<ReaderModuleInstaller>,
    val swipePinDecider: SwipePinDecider,
    val logger: Logger,
    val isDebug: Boolean,
    val apiConfiguration: ApiConfiguration,
    val pluginInstallers: Set<PluginModuleInstaller>
) {
    class Builder {

        /**
         * This default is used unless swipePinDecider() is called before build().
         */
        private var swipePinDecider: SwipePinDecider = SwipePinDeciderLastServiceCodeDigit()
        /**
         * Empty by default, so init installs no plugin modules unless pluginInstallers() is called
         * before build().
         */
        private var pluginInstallers: Set<PluginModuleInstaller> = emptySet()

        fun build(
            context: Context,
            readerInstallers: Set<ReaderModuleInstaller>,
            logger: Logger,
            isDebug: Boolean,
            apiConfiguration: ApiConfiguration
        ): PaymentsConfiguration {
            return PaymentsConfiguration(
                context,
                readerInstallers,
                swipePinDecider = swipePinDecider,
                logger,
                isDebug,
                apiConfiguration,
                pluginInstallers
            )
        }

        fun swipePinDecider(swipePinDecider: SwipePinDecider) = this.apply { this.swipePinDecider = swipePinDecider }

        fun pluginInstallers(pluginInstallers: Set<PluginModuleInstaller>) =
            this.apply { this.pluginInstallers = pluginInstallers }
    }
}
