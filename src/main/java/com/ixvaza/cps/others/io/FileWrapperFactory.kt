/*
 * Creates FileWrapper instances, either for bundled assets through the app context or for other
 * paths, passing only the path on.
 */
package com.ixvaza.cps.others.io

import android.content.Context

class FileWrapperFactory(private val appContext: Context) {

    fun getAssetFileWrapper(name: String): FileWrapper {
        return AssetFileWrapper(appContext, name)
    }

    fun getExternalFileWrapper(path: String): FileWrapper {
        return StorageFileWrapper(path)
    }

}
