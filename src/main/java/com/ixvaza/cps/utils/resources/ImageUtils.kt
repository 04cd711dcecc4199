/*
 * Tints a drawable, or an ImageView's drawable, with a solid color that is drawn over its pixels.
 * A null drawable is skipped.
 */
package com.ixvaza.cps.utils.resources

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.widget.ImageView

object ImageUtils {
    @JvmStatic
    fun changeColorHexa(icon: Drawable?, color: Int) {
        if(icon != null) {
            // mutate keeps the tint from reaching other drawables that share the same resource
            // state.
            icon.mutate()
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    @JvmStatic
    fun changeColorHexa(imageView: ImageView, color: Int) {
        val drawable = imageView.drawable
        changeColorHexa(drawable, color)
        // Setting the same drawable again makes the view pick up the changed filter.
        imageView.setImageDrawable(drawable)
    }
}
