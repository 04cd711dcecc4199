/*
 * Each getFile call creates a new, uniquely named empty cache file, with the package name as
 * prefix and the given name as suffix.
 */
package com.ixvaza.cps.others.io

import android.content.Context
import java.io.File

class IOProviderTemp (context: Context):IOProvider {
    private val appContext: Context = context
    private val packageName:String = appContext.packageName

    override fun getFile(name: String): File {
        return File.createTempFile(packageName, name, appContext.cacheDir)
    }

}
