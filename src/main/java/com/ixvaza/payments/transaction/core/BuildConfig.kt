package com.ixvaza.payments.transaction.core

/**
 * Written by hand: a single-module build generates no BuildConfig for this package.
 */
object BuildConfig {
    const val IS_RELEASE = true
}
