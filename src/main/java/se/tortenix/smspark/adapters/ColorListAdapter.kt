/*
 * Shows a list of colours in a RecyclerView, giving selected entries their own layout with a check
 * mark, and reports taps as a stream of ColorItem values. getItemViewType picks the layout from
 * each item's isSelected flag, and onCreateViewHolder builds the matching holder. Each holder's
 * bind tints the swatch, shows a border on light colours and wires the click. Both holders push
 * into the adapter's single PublishSubject, which observeColorClicks hands out, while setColorList
 * only swaps the backing list.
 */
package se.tortenix.smspark.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.util.ColorItem
import se.tortenix.smspark.util.ViewUtils

class ColorListAdapter(
    private var colorList: List<ColorListItem>
) : RecyclerView.Adapter<ColorListAdapter.ColorViewHolder>() {

    /**
     * A PublishSubject only forwards to observers subscribed at the moment of the tap, so clicks
     * made before anyone subscribes are not replayed.
     */
    private val colorClickSubject: PublishSubject<ColorItem> = PublishSubject.create()
    /**
     * Returned as Observable so callers can subscribe but cannot emit into the subject.
     */
    fun observeColorClicks(): Observable<ColorItem> = colorClickSubject

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        holder.bind(colorList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ColorViewHolder {
        val context = parent.context
        return when (type) {
            VIEW_TYPE_SELECTED_COLOR -> SelectedColorViewHolder(
                itemView = LayoutInflater.from(context)
                    .inflate(R.layout.listitem_color_selected, parent, false)
            )
            else -> PlainColorViewHolder(
                itemView = LayoutInflater.from(context)
                    .inflate(R.layout.listitem_color, parent, false)
            )
        }
    }

    fun setColorList(colorList: List<ColorListItem>) {
        this.colorList = colorList
    }

    override fun getItemCount() = colorList.size

    /**
     * Selected items map to VIEW_TYPE_SELECTED_COLOR (2) and all others to VIEW_TYPE_PLAIN_COLOR
     * (1); onCreateViewHolder treats any value other than 2 as plain.
     */
    override fun getItemViewType(position: Int) =
        if (colorList[position].isSelected) VIEW_TYPE_SELECTED_COLOR else VIEW_TYPE_PLAIN_COLOR

    data class ColorListItem(
        val colorItem: ColorItem,
        val isSelected: Boolean
    ) {
        fun getColorValue(): Int = colorItem.color
    }

    abstract class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        abstract fun bind(colorListItem: ColorListItem)

        /**
         * Counts a colour as light when its HSV value is above 0.7 and its saturation below 0.2.
         * Light grey 0xCCCCCC gives V 0.8 and S 0, so it is light, while yellow 0xFFFF00 has S 1
         * and is not; light swatches get a visible border.
         */
        fun Int.isLightColor(): Boolean {
            val hsv = FloatArray(3)
            Color.colorToHSV(this, hsv)
            return hsv[2] > 0.7 && hsv[1] < 0.2
        }
    }

    /**
     * Declared inner so its click listener can reach the adapter's colorClickSubject.
     */
    inner class PlainColorViewHolder(itemView: View) : ColorViewHolder(itemView) {

        private val colorView: ImageView = itemView.findViewById(R.id.colorView)
        private val borderView: ImageView = itemView.findViewById(R.id.borderView)

        override fun bind(colorListItem: ColorListItem) {
            val colorValue = colorListItem.getColorValue()
            colorView.setColorFilter(colorValue)

            if (colorValue.isLightColor()) {
                ViewUtils.showViews(borderView)
            } else {
                ViewUtils.hideViews(borderView)
            }

            // The listener is replaced on every bind and captures the item just bound, so a
            // recycled holder reports its current colour rather than an earlier one.
            itemView.setOnClickListener {
                colorClickSubject.onNext(colorListItem.colorItem)
                ViewUtils.hideKeyboard(itemView.context, itemView)
            }
        }
    }

    inner class SelectedColorViewHolder(itemView: View) : ColorViewHolder(itemView) {

        private val colorView: ImageView = itemView.findViewById(R.id.colorView)
        private val borderView: ImageView = itemView.findViewById(R.id.borderView)
        /**
         * Both check tints are resolved once when the holder is created; bind picks
         * checkColorOnDark for light swatches and checkColorOnLight otherwise.
         */
        private val checkColorOnDark = ContextCompat.getColor(itemView.context, R.color.color_black)
        private val checkColorOnLight = ContextCompat.getColor(itemView.context, R.color.color_white)

        override fun bind(colorListItem: ColorListItem) {
            val colorValue = colorListItem.getColorValue()
            colorView.setColorFilter(colorValue)
            borderView.isVisible = colorValue.isLightColor()

            if (colorValue.isLightColor()) {
                itemView.findViewById<ImageView>(ResourceIds.checkView).setColorFilter(checkColorOnDark)
            } else {
                itemView.findViewById<ImageView>(ResourceIds.checkView).setColorFilter(checkColorOnLight)
            }

            itemView.setOnClickListener {
                colorClickSubject.onNext(colorListItem.colorItem)
                ViewUtils.hideKeyboard(itemView.context, itemView)
            }
        }
    }

    companion object {
        private const val VIEW_TYPE_PLAIN_COLOR = 1
        private const val VIEW_TYPE_SELECTED_COLOR = 2
    }
}
