/*
 * Builds colored vehicle icons for ImageViews and FormTextViews. The public setters look up a
 * vehicle type's body and outline drawables, resolve the color and pass them to
 * buildVehicleDrawable. That method fills the two layers of a placeholder LayerDrawable: the body
 * is tinted with the color, and the outline is tinted darker only for near-white colors so a white
 * vehicle stays visible. The companion holds the type table, its lookup map and helpers that
 * convert colors to and from hex strings. A color of 0 means unset and becomes the color_black
 * option.
 */
package se.tortenix.smspark.util

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import java.util.Locale
import se.tortenix.smspark.R
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.view.FormTextView

/**
 * Helper for drawing colored vehicles from layered vector assets
 *
 */
class VehicleIcons(private val context: Context) {

    /**
     * Create a drawable by layering colored icon and outline
     */
    private fun buildVehicleDrawable(@DrawableRes iconRes: Int, color: Int, @DrawableRes outlineRes: Int, mode: PorterDuff.Mode = defaultTintMode): Drawable {

        // The placeholder supplies the layer ids vehicleIcon and vehicleIconOutline, and both
        // layers are replaced below through setDrawableByLayerId.
        val icon = ContextCompat.getDrawable(context, R.drawable.vehicle_icon_placeholder)

        // If the global placeholder is a LayerDrawable this should be safe to cast
        if (icon is LayerDrawable) {

            // Colorize icon
            val iconDrawable = loadTintableDrawable(iconRes)
            DrawableCompat.setTintMode(iconDrawable, mode)
            // The tint uses the resolved color, so 0 becomes color_black, while the near-white
            // check below sees the raw value. With the default MULTIPLY mode, the tint multiplies
            // the body drawable's own colors instead of replacing them.
            DrawableCompat.setTint(iconDrawable, resolveColor(color))
            icon.setDrawableByLayerId(R.id.vehicleIcon, iconDrawable)

            // Show outline only for near-white colors
            if (isNearWhite(color)) {
                // The outline keeps the color's hue and saturation at half brightness, so white
                // becomes a mid gray.
                val iconOutlineDrawable = loadTintableDrawable(outlineRes)
                iconOutlineDrawable.setVisible(true, false)
                DrawableCompat.setTint(iconOutlineDrawable, withHalfBrightness(color))
                icon.setDrawableByLayerId(R.id.vehicleIconOutline, iconOutlineDrawable)
            } else {
                // The outline layer still receives a drawable, an empty one, so nothing is drawn
                // around darker colors.
                icon.setDrawableByLayerId(R.id.vehicleIconOutline, ContextCompat.getDrawable(context, R.drawable.empty))
            }

        } else {

            // Fallback to the plain sedan icon
            return ContextCompat.getDrawable(context, R.drawable.icon_vehicle_sedan)!!
        }

        return icon
    }

    /**
     * Loads a tintable drawable, wrapped and mutated below Lollipop
     */
    private fun loadTintableDrawable(@DrawableRes iconRes: Int): Drawable {
        val icon: Drawable
        // From Lollipop on, tinting works on the drawable itself. Below it, wrap adds tint support.
        // Either way mutate keeps the tint off other drawables that share its state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = ContextCompat.getDrawable(context, iconRes)!!.mutate()
        } else {
            // Copy drawable to be able to modify it later
            icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, iconRes)!!).mutate()
        }
        return icon
    }

    /**
     * Trims first, then keeps at most 50 characters, the same limit as nameFilters; null gives an
     * empty string. For example, "  My car  " becomes "My car".
     */
    fun truncateTrimmed(s: String?): String {
        return s?.trim()?.let { it.substring(0, Math.min(it.length, 50)) } ?: ""
    }

    /**
     * 0 is treated as unset and maps to defaultColorOption, while any other value, including other
     * transparent colors, passes through unchanged.
     */
    @ColorInt
    fun resolveColor(@ColorInt color: Int): Int = if (color == 0) defaultColorOption.color else color

    /**
     * Selectable vehicle colors
     */
    val colorOptions: List<ColorItem>
        get() = listOf(
                ColorItem(ContextCompat.getColor(context, R.color.color_black)),
                ColorItem(ContextCompat.getColor(context, R.color.color_white)),
                ColorItem(ContextCompat.getColor(context, R.color.color_red)),
                ColorItem(ContextCompat.getColor(context, R.color.color_silver)),
                ColorItem(ContextCompat.getColor(context, R.color.color_green)),
                ColorItem(ContextCompat.getColor(context, R.color.color_blue)),
                ColorItem(ContextCompat.getColor(context, R.color.color_light_green)),
                ColorItem(ContextCompat.getColor(context, R.color.color_light_blue)),
                ColorItem(ContextCompat.getColor(context, R.color.color_pink)),
                ColorItem(ContextCompat.getColor(context, R.color.color_purple)),
                ColorItem(ContextCompat.getColor(context, R.color.color_beige)),
                ColorItem(ContextCompat.getColor(context, R.color.color_light_grey)),
                ColorItem(ContextCompat.getColor(context, R.color.color_brown)),
                ColorItem(ContextCompat.getColor(context, R.color.color_dark_grey)),
                ColorItem(ContextCompat.getColor(context, R.color.color_yellow)),
                ColorItem(ContextCompat.getColor(context, R.color.color_gold)),
                ColorItem(ContextCompat.getColor(context, R.color.color_orange)),
                ColorItem(ContextCompat.getColor(context, R.color.color_bronze))
        )

    /**
     * Reads the same color resource as the first entry of colorOptions. Like colorOptions, each
     * access creates a new ColorItem from resources.
     */
    val defaultColorOption: ColorItem
        get() = ColorItem(ContextCompat.getColor(context, R.color.color_black))

    /**
     * Near-white means HSV brightness above 0.7 and saturation below 0.2. For example, #E0E0E0 (s
     * 0, v about 0.88) qualifies, while #FFCCCC (s 0.2) does not.
     */
    private fun isNearWhite(@ColorInt color: Int): Boolean {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        val saturation = hsv[1]
        val brightness = hsv[2]
        return brightness > 0.7f && saturation < 0.2f
    }

    /**
     * Keeps hue and saturation and fixes brightness at 0.5. HSVToColor(float[]) returns an opaque
     * color, so any alpha is dropped.
     */
    @ColorInt
    private fun withHalfBrightness(@ColorInt color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] = 0.5f
        return Color.HSVToColor(hsv)
    }

    /**
     * The lookup is case-insensitive because the input is lowercased with a fixed locale, so "SUV"
     * finds "suv". An unknown type falls back to sedan instead of failing.
     */
    fun findVehicleType(vehicleType: String): VehicleIconItem = vehiclesByType[vehicleType.lowercase(Locale.UK)] ?: defaultVehicleType()

    /**
     * Passes color straight to buildVehicleDrawable, where 0 is resolved only for the tint and not
     * for the near-white check.
     */
    fun setIconDrawable(imageView: ImageView, @DrawableRes iconRes: Int, @ColorInt color: Int, @DrawableRes outlineRes: Int)
            = imageView.setImageDrawable(buildVehicleDrawable(iconRes, color, outlineRes))

    fun setVehicleImage(imageView: ImageView, vehicle: Vehicle?) {

        // A null vehicle is replaced by a default Vehicle(), so the type lookup and color
        // resolution run on its defaults.
        val component = vehicle ?: Vehicle()

        val vehicleType = findVehicleType(component.vehicleType)

        // Resolving before building lets the near-white check see the final color.
        @ColorInt val color: Int = resolveColor(component.color)

        imageView.setImageDrawable(buildVehicleDrawable(vehicleType.icon, color, vehicleType.iconOutline))
    }

    /**
     * Unlike the other setters, this one takes the tint mode from the caller and does not resolve
     * the color first.
     */
    fun setVehicleTypeIcon(imageView: FormTextView, vehicleType: String, color: Int, bodyTintMode: PorterDuff.Mode) {

        val type = findVehicleType(vehicleType)
        imageView.setIcon(buildVehicleDrawable(type.icon, color, type.iconOutline, bodyTintMode))
    }

    /**
     * Follows the same steps as setVehicleImage, but the drawable goes to a FormTextView's icon.
     */
    fun setVehicleIcon(imageView: FormTextView, vehicle: Vehicle?) {

        val component = vehicle ?: Vehicle()

        val vehicleType = findVehicleType(component.vehicleType)

        @ColorInt val color: Int = resolveColor(component.color)

        imageView.setIcon(buildVehicleDrawable(vehicleType.icon, color, vehicleType.iconOutline))
    }

    companion object {
        private val defaultTintMode = PorterDuff.Mode.MULTIPLY

        /**
         * All ids are lowercase, which findVehicleType relies on because it lowercases its input
         * before the lookup.
         */
        val vehicleTypes = listOf(
                VehicleIconItem("sedan", R.drawable.icon_vehicle_sedan, R.drawable.outline_vehicle_sedan),
                VehicleIconItem("combi", R.drawable.icon_vehicle_combi, R.drawable.outline_vehicle_combi),
                VehicleIconItem("mini", R.drawable.icon_vehicle_mini, R.drawable.outline_vehicle_mini),
                VehicleIconItem("suv", R.drawable.icon_vehicle_suv, R.drawable.outline_vehicle_suv),
                VehicleIconItem("convertible", R.drawable.icon_vehicle_cab, R.drawable.outline_vehicle_cab),
                VehicleIconItem("caddy", R.drawable.icon_vehicle_caddy, R.drawable.outline_vehicle_caddy),
                VehicleIconItem("mc", R.drawable.icon_vehicle_mc, R.drawable.outline_vehicle_mc),
                VehicleIconItem("mc_alt", R.drawable.icon_vehicle_mc_alt, R.drawable.outline_vehicle_mc_alt),
                VehicleIconItem("truck", R.drawable.icon_vehicle_truck, R.drawable.outline_vehicle_truck),
                VehicleIconItem("bus", R.drawable.icon_vehicle_bus, R.drawable.outline_vehicle_bus),
                VehicleIconItem("trex", R.drawable.icon_vehicle_trex, R.drawable.outline_vehicle_t_rex),
                VehicleIconItem("unicorn", R.drawable.icon_vehicle_unicorn, R.drawable.outline_vehicle_unicorn)
        )

        /**
         * Builds a fresh sedan entry equal in content to the first row of vehicleTypes.
         */
        fun defaultVehicleType() = VehicleIconItem("sedan", R.drawable.icon_vehicle_sedan, R.drawable.outline_vehicle_sedan)

        /**
         * Declared after vehicleTypes, which must be initialized first for this map to be filled.
         * Keys are the ids, so a repeated id would keep only its last entry.
         */
        private val vehiclesByType = vehicleTypes.map { it.id to it }.toMap()

        /**
         * Every '#' is stripped and one is prefixed, so "ff0000" and "#ff0000" both parse. A null
         * string becomes "#null", which fails like any invalid text and returns c.
         */
        fun parseColorOrDefault(s: String?, c: Int = defaultColor): Int {
            try {
                return Color.parseColor("#" + s?.replace("#", ""))
            } catch (e: Exception) {
                return c
            }
        }

        /**
         * Drops the first two hex digits of strings with six or more digits. For an opaque color
         * this removes the alpha, so 0xFF112233 becomes "ff112233" and then "112233".
         */
        fun colorToString(@ColorInt color: Int): String = Integer.toHexString(color).let {
            when (it.length >= 6) {
                true -> it.removeRange(0..1)
                false -> it
            }
        }

        /**
         * Serves as the fallback for parseColorOrDefault. It is a fixed value, separate from the
         * color_black resource used by resolveColor.
         */
        val defaultColor = Color.parseColor("#111111")
    }
}
