/*
 * Checks registration text with regular expressions. isValidText accepts 2 to 9 characters from a
 * letter-and-digit set that includes å, ä, ö, ø, æ and ü. isValidPlate requires the fixed shape of
 * three letters, two digits and a final letter or digit. Both ignore case, including for the
 * non-ASCII letters.
 */
package se.tortenix.smspark.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PlateValidator {

    /**
     * "ABC12D" and "abc123" match. "AB123C" does not, because the first group needs exactly three
     * letters.
     */
    public final static Pattern PLATE_PATTERN = Pattern.compile("^([a-zåäö]{3})([0-9]{2})([a-zåäö]|[0-9]{1})$", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    public final static Pattern INVALID_CHAR_PATTERN = Pattern.compile("([^a-zåäö0-9øæü])", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    public final static Pattern VALID_CHAR_PATTERN = Pattern.compile("([a-zåäö0-9Øøæü])", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    public static boolean isValidText(String text) {
        Matcher matcher = INVALID_CHAR_PATTERN.matcher(text);
        // Length is checked separately because the pattern only searches for one forbidden
        // character. "AB-1" fails on the hyphen; "A" fails on length.
        return text.length() >= 2 && text.length() <= 9 && !matcher.find();
    }

    public static boolean isValidPlate(String text) {
        Matcher matcher = PLATE_PATTERN.matcher(text);
        return text.length() == 6 && matcher.find();
    }

}
