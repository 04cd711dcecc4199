/*
 * Describes where SDK input comes from: a filesystem path or an app asset, each with a Context.
 */
package com.galvevik.payments.transaction.model.io

import android.content.Context

sealed class SDKFileWrapper(val context: Context) {
    class File(context: Context, val path: String) : SDKFileWrapper(context)
    class Asset(context: Context, val name: String) : SDKFileWrapper(context)
}
