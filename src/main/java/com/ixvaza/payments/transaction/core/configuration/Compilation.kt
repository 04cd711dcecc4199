/*
 * Holds a build's version name; only this module can construct it.
 */
package com.ixvaza.payments.transaction.core.configuration

data class Compilation internal constructor(val versionName: String)
