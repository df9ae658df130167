/*
 * Holds reusable InputFilter arrays for text fields: registration input keeps only characters that
 * match PlateValidator's valid-character pattern, uppercases them and caps at 9 characters, while
 * name input keeps only characters from U+0000 to U+00FF and caps at 50. Each array is applied in
 * its listed order, so the character filter runs before AllCaps and LengthFilter.
 */
package se.tortenix.smspark.util

import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils

object InputFilters {

    @JvmField
    val regnumFilters = arrayOf<InputFilter>(RegnumInputFilter(), InputFilter.AllCaps(), InputFilter.LengthFilter(9))

    @JvmField
    val nameFilters = arrayOf<InputFilter>(Latin1InputFilter(), InputFilter.LengthFilter(50))

    class RegnumInputFilter : InputFilter {

        // The regex is compiled once per filter instance, and matches() tests the whole
        // one-character string, so the shared pattern must describe a single character.
        private val validCharRegex = PlateValidator.VALID_CHAR_PATTERN.toRegex()

        private fun isValidChar(c: Char): Boolean {
            return validCharRegex.matches(c.toString())
        }

        // Returns null to accept the inserted range unchanged, otherwise only the kept characters
        // in their original order. For example, typing "AB-1" gives "AB1" if '-' fails the
        // pattern. The dest arguments are unused, so only newly inserted text is checked.
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned?, destStart: Int, destEnd: Int): CharSequence? {
            var keepOriginal = true
            val sb = StringBuilder(end - start)
            for (i in start until end) {
                val c = source[i]
                if (isValidChar(c))
                    sb.append(c)
                else
                    keepOriginal = false
            }
            if (keepOriginal)
                return null
            else {
                // When the input carries spans, the result is returned as a SpannableString with
                // spans copied from the source.
                if (source is Spanned) {
                    val sp = SpannableString(sb)
                    TextUtils.copySpansFrom(source, start, sb.length, null, sp, 0)
                    return sp
                } else {
                    return sb
                }
            }
        }
    }

    class Latin1InputFilter : InputFilter {

        /**
         * This range is Latin-1, so 'é' (U+00E9) passes and '€' (U+20AC) is removed.
         */
        private val latin1Regex = "[\\u0000-\\u00ff]".toRegex()

        private fun isLatin1Char(c: Char): Boolean {
            return latin1Regex.matches(c.toString())
        }

        /**
         * Uses the same accept-or-strip approach as RegnumInputFilter, returning null when every
         * character passes.
         */
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, destStart: Int, destEnd: Int): CharSequence? {
            var keepOriginal = true
            val sb = StringBuilder(end - start)
            for (i in start until end) {
                val c = source[i]
                if (isLatin1Char(c))
                    sb.append(c)
                else
                    keepOriginal = false
            }
            if (keepOriginal)
                return null
            else {
                if (source is Spanned) {
                    val sp = SpannableString(sb)
                    TextUtils.copySpansFrom(source, start, sb.length, null, sp, 0)
                    return sp
                } else {
                    return sb
                }
            }
        }
    }
}
