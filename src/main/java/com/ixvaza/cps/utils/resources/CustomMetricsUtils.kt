/*
 * Converts dp to pixels by scaling by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi gives
 * 30 px.
 */
package com.ixvaza.cps.utils.resources

import android.content.res.Resources
import android.util.DisplayMetrics

object CustomMetricsUtils {
    @JvmStatic
    fun convertDpToPixel(dp: Float, resources: Resources): Float {
        val metrics = resources.displayMetrics
        return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }
}
