/*
 * An error from a remote call, with an optional title and message.
 */
package com.ixvaza.cps.model.model.errors

data class RemoteError(val title: String?, val message: String?)
