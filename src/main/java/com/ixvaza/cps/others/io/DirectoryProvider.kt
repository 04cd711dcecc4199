/*
 * Gives the path of the app's cache directory as a string.
 */
package com.ixvaza.cps.others.io

import android.content.Context

class DirectoryProvider(private val appContext: Context) {

    fun getCacheStorageDir(): String {
        return appContext.cacheDir.path
    }

}
