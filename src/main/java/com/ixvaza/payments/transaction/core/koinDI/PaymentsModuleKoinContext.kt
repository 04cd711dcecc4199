/*
 * Singleton Koin context for this module; all behaviour comes from ModuleKoinContext.
 */
package com.ixvaza.payments.transaction.core.koinDI

import com.ixvaza.others.koin.ModuleKoinContext

internal object PaymentsModuleKoinContext : ModuleKoinContext()
