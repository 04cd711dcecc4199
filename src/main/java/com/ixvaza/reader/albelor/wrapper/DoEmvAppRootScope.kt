package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

/**
 * Root logging scope for the doEmvApp call.
 *
 * Logging behavior:
 * - Nests the [DoEmvAppScope] as a child.
 */
internal class DoEmvAppRootScope : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.nestDoEmvApp()
    }

    private fun LogElement.nestDoEmvApp() {
        withChild(DoEmvAppScope.doEmvAppScope)
    }

    companion object {
        /**
         * Stateless, so one shared instance serves every call; it always nests the shared
         * DoEmvAppScope.
         */
        val startScope = DoEmvAppRootScope()
    }
}
