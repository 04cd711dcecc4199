/*
 * Registers a Koin factory that gathers every bound PinDecider into one PinDeciderCollection.
 */
package com.ixvaza.cps.payments.transaction.pinDecider

import org.koin.core.module.Module
import org.koin.dsl.module

object PinDeciderModule {
    val module: Module = module {
        factory { PinDeciderCollection(getAll<PinDecider>().toSet()) }
    }
}
