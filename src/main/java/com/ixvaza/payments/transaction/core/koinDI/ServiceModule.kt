/*
 * Registers the gateway sale, refund and cancel services as singletons, so every injection within
 * one Koin container shares one instance.
 */
package com.ixvaza.payments.transaction.core.koinDI

import com.ixvaza.payments.transaction.core.service.GatewayCancelService
import com.ixvaza.payments.transaction.core.service.GatewayRefundService
import com.ixvaza.payments.transaction.core.service.GatewaySaleService
import org.koin.dsl.module

internal object ServiceModule {
    val module = module {
        // Each constructor argument is resolved by type from the Koin graph.
        single<GatewaySaleService> {
            GatewaySaleService(get(), get())
        }
        single<GatewayRefundService> {
            GatewayRefundService(get(), get())
        }
        single<GatewayCancelService> {
            GatewayCancelService(get(), get())
        }
    }
}
