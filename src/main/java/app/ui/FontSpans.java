/*
 * Builds a TypefaceSpan from a Typeface object, so styled text can use that exact font.
 */
package app.ui;

import android.graphics.Typeface;
import android.text.style.TypefaceSpan;

public abstract class FontSpans {
    public static TypefaceSpan typefaceSpan(Typeface typeface) {
        return new TypefaceSpan(typeface);
    }
}
