/*
 * Gives this library a singleton Koin context of its own.
 */
package com.galvevik.payments.transaction.configuration.koinDI

import com.ixvaza.others.koin.ModuleKoinContext

internal object SDKPaymentsKoinContext : ModuleKoinContext()
