/*
 * Maps a name to a File; where it resolves is up to the implementation.
 */
package com.ixvaza.cps.others.io

import java.io.File

interface IOProvider {
    fun getFile(name: String): File
}
