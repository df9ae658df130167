/*
 * Holds one color resource id, annotated so lint checks that it is a color.
 */
package se.tortenix.smspark.util

import androidx.annotation.ColorRes

data class ColorItem(@ColorRes val color: Int)
