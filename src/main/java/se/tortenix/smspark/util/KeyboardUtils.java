/*
 * Hides or toggles the soft keyboard through the system InputMethodManager, skipping the call when
 * that service is unavailable.
 */
package se.tortenix.smspark.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs only while an input method is active. The given view supplies the window token that
        // identifies whose keyboard is hidden.
        if(imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void toggleKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            // Flag 0 shows the keyboard without extra conditions. HIDE_IMPLICIT_ONLY means a
            // keyboard the user opened explicitly is not hidden by this toggle.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

}
