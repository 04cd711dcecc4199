/*
 * Compresses a bitmap into an in-memory byte array, by default as JPEG at quality 90.
 */
package com.ixvaza.cps.utils.bitmap

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

fun Bitmap.toCompressedByteArray(format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, quality: Int = 90): ByteArray  {
    ByteArrayOutputStream().apply {
        compress(format, quality, this)
        return toByteArray()
    }
}
