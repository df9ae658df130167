/*
 * Provides small view helpers: toggling a view's visibility with an animated transition, tinting
 * icons, showing or hiding the soft keyboard, hiding or showing several views at once, and putting
 * a dash in place of empty text. The helpers accept nullable arguments, and the visibility and
 * tint helpers skip their work when a view or context is missing.
 */
package se.tortenix.smspark.util

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager

object ViewUtils {

    /**
     * Uses the default AutoTransition with no listener.
     */
    fun applyTransition(rootView: View?, container: ViewGroup?): Boolean {
        return applyTransitionAndVisibility(rootView, container)
    }

    fun applyTransitionAndVisibility(
        rootView: View?,
        container: ViewGroup?,
        transition: Transition = AutoTransition(),
        transitionListener: Transition.TransitionListener? = null
    ): Boolean {
        transitionListener?.let { transition.addListener(it) }
        // Stays true when the view gets hidden or when either argument is null and nothing
        // happens; it turns false only when the view is shown.
        var visibilityFlip = true
        if(rootView != null && container != null) {
            // Must run before the visibility change so the transition captures the start state and
            // animates the change.
            TransitionManager.beginDelayedTransition(container, transition)
            // Both INVISIBLE and GONE count as not visible and lead to showing the view.
            if (rootView.visibility == View.VISIBLE) {
                hideViews(rootView)
            } else {
                visibilityFlip = false
                showViews(rootView)
            }
        }
        return visibilityFlip
    }

    fun tintIcon(icon: ImageView?, context: Context?, @ColorRes color: Int) {
        if (context != null && icon != null) {
            val mainColor = ContextCompat.getColor(context, color)
            icon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN)
        }
    }

    fun hideKeyboard(ctx: Context?, root: View?) {
        val imm = ctx?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(root?.windowToken, 0)
    }

    fun hideViews(vararg views: View?) {
        views.forEach { view ->
            view?.visibility = View.GONE
        }
    }

    fun showKeyboard(ctx: Context?, root: View?) {
        val imm = ctx?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(root, InputMethodManager.SHOW_IMPLICIT)
    }

    fun showViews(vararg views: View?) {
        views.forEach { view ->
            view?.visibility = View.VISIBLE
        }
    }

    fun orDashIfBlank(value: String?): String {
        // Null, blank, or the string "-1" all become "-"; for example, "  " gives "-".
        return if (value.isNullOrBlank() || value == "-1") "-" else value
    }
}
