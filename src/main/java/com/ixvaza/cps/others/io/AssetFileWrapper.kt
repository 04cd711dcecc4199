/*
 * Reads a named file from the app's bundled assets as a stream, and readAndClose closes that
 * stream after the callback, even when the callback throws.
 */
package com.ixvaza.cps.others.io

import android.content.Context
import android.content.ContextWrapper
import java.io.InputStream

class AssetFileWrapper(val appContext: Context, override val name: String) : FileWrapper {

    override fun asInputStream(): InputStream {
        return ContextWrapper(appContext)
            .assets
            .open(name)!!
    }


    override fun readAndClose(readFn: (InputStream) -> Unit) {
        asInputStream().use(readFn)
    }

}
