/*
 * Stateless singleton that writes one fixed line naming the START EMV option.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

object EmvStartOptionLog : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("EmvOption: QPOSService.EmvOption.START")
    }
}
