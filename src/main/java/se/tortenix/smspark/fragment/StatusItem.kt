/*
 * Maps a MigrationStatus to how a titled status field is displayed. The factory picks one of four
 * subclasses: Flagged, DataSent and Finished each have their own, and any other status falls back
 * to PendingItem. Each subclass returns fixed values for editability, the background drawable,
 * text and hint colour resource ids, highlight and view visibility. A caller can therefore style a
 * row without checking the status itself.
 */
package se.tortenix.smspark.fragment

import android.view.View
import se.tortenix.smspark.R
import se.tortenix.smspark.api.model.MigrationStatus

/**
 * The private constructor means only the nested subclasses can extend this, and the sealed
 * hierarchy lets a when over StatusItem be exhaustive.
 */
sealed class StatusItem private constructor(val title: String) {
    abstract fun isReadOnly(): Boolean
    /**
     * Resource ids are nullable, and PendingItem is the only subclass that returns null from all
     * three getters.
     */
    abstract fun getBackgroundRes(): Int?
    abstract fun getTextColor(): Int?
    abstract fun getHintColor(): Int?
    abstract fun isHighlighted(): Boolean
    /**
     * Returns a View visibility constant; only PendingItem returns GONE.
     */
    abstract fun getVisibility(): Int

    class PendingItem(title: String): StatusItem(title) {
        override fun isReadOnly(): Boolean {
            return false
        }

        override fun getBackgroundRes(): Int? {
            return null
        }

        override fun getTextColor(): Int? {
            return null
        }

        override fun getHintColor(): Int? {
            return null
        }

        override fun isHighlighted(): Boolean {
            return false
        }

        override fun getVisibility(): Int {
            return View.GONE
        }
    }

    /**
     * Same as DataSentItem except that isHighlighted returns true.
     */
    class FlaggedItem(title: String): StatusItem(title) {
        override fun isReadOnly(): Boolean {
            return false
        }

        override fun getBackgroundRes(): Int? {
            return R.drawable.form_text_green_background
        }

        override fun getTextColor(): Int? {
            return R.color.white
        }

        override fun getHintColor(): Int? {
            return R.color.white
        }

        override fun isHighlighted(): Boolean {
            return true
        }

        override fun getVisibility(): Int {
            return View.VISIBLE
        }
    }

    class DataSentItem(title: String): StatusItem(title) {
        override fun isReadOnly(): Boolean {
            return false
        }

        override fun getBackgroundRes(): Int? {
            return R.drawable.form_text_green_background
        }

        override fun getTextColor(): Int? {
            return R.color.white
        }

        override fun getHintColor(): Int? {
            return R.color.white
        }

        override fun isHighlighted(): Boolean {
            return false
        }

        override fun getVisibility(): Int {
            return View.VISIBLE
        }
    }

    /**
     * The only read-only state, drawn with form_text_background and the black_text and hint_text
     * colours.
     */
    class FinishedItem(title: String): StatusItem(title) {
        override fun isReadOnly(): Boolean {
            return true
        }

        override fun getBackgroundRes(): Int? {
            return R.drawable.form_text_background
        }

        override fun getTextColor(): Int? {
            return R.color.black_text
        }

        override fun getHintColor(): Int? {
            return R.color.hint_text
        }

        override fun isHighlighted(): Boolean {
            return false
        }

        override fun getVisibility(): Int {
            return View.VISIBLE
        }
    }

    companion object StatusItemFactory {
        fun create(title: String, status: MigrationStatus): StatusItem {
            // Matched by is-checks. For example, a status that is not Flagged, DataSent or
            // Finished yields a PendingItem, which is hidden because its visibility is GONE.
            return when (status) {
                is MigrationStatus.Flagged -> FlaggedItem(title)
                is MigrationStatus.DataSent -> DataSentItem(title)
                is MigrationStatus.Finished -> FinishedItem(title)
                else -> PendingItem(title)
            }
        }
    }
}
