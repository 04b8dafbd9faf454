/*
 * Android input filter that builds the text an edit would produce. It accepts the edit only when a
 * regex built from the two digit limits matches all of that text.
 */
package app.filters;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Lets an edit through only if the text stays a decimal number with at most digitsBefore digits
 * before the point and digitsAfter after it. With (2, 1): "3", "2.5" and "10." pass, "123" and
 * "2.55" do not.
 */
public class DecimalInputFilter implements InputFilter {
    private final Pattern pattern;

    public DecimalInputFilter(int digitsBefore, int digitsAfter) {
        // With (2, 1) the pattern is [0-9]{0,2}(\.[0-9]{0,1})?. It also matches the empty string
        // and a lone point, so clearing the field is allowed.
        pattern = Pattern.compile("[0-9]{0," + digitsBefore + "}(\\.[0-9]{0," + digitsAfter + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Puts source[start, end) into dest in place of dest[dstart, dend). For example, typing
        // "5" at the end of "2." gives "2.5".
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        // null accepts the edit; returning the replaced text keeps the field as it was.
        return pattern.matcher(result).matches() ? null : dest.subSequence(dstart, dend);
    }
}
