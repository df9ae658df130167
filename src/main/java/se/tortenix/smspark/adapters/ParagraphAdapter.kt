/*
 * Shows a fixed list of paragraphs, each as a title and body text in a listitem_paragraph row. The
 * list is given at construction and never changes, so the adapter sends no update notifications.
 */
package se.tortenix.smspark.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.model.Paragraph

class ParagraphAdapter(
    private val paragraphs: List<ParagraphItem>
) : RecyclerView.Adapter<ParagraphAdapter.ParagraphViewHolder>() {

    override fun onBindViewHolder(holder: ParagraphViewHolder, position: Int) {
        val paragraph = paragraphs[position]
        holder.bind(paragraph)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParagraphViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listitem_paragraph, parent, false)
        return ParagraphViewHolder(view)
    }

    override fun getItemCount(): Int = paragraphs.size

    inner class ParagraphViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looks both text views up on each bind and reuses one local variable for them: first the
         * title, then the body.
         */
        fun bind(paragraphItem: ParagraphItem) {
            val paragraph = paragraphItem.paragraph
            var textView = itemView.findViewById<TextView>(ResourceIds.paragraphTitle)
            textView.setText(paragraph.title)
            textView = itemView.findViewById(ResourceIds.paragraphText)
            textView.setText(paragraph.text)
        }
    }

    /**
     * Wraps a Paragraph as the adapter's item type.
     */
    data class ParagraphItem(
        val paragraph: Paragraph
    )
}
