/*
 * Turns a country code into a display name for a locale. It trims and uppercases the input and
 * accepts only two ASCII letters. Three codes get fixed names; any other code gets the JDK's
 * localized country name.
 */
package app.ui;

import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class CountryNames {
    public static final kotlin.text.Regex COUNTRY_CODE_PATTERN = new kotlin.text.Regex("[A-Z]{2}");

    public static String countryName(String code, Locale locale) {
        String validCode;
        if (code == null) {
            return "";
        }
        String trimmed = StringsKt.trim(code).toString();
        if (trimmed == null) {
            return "";
        }
        Locale rootLocale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(rootLocale, "ROOT");
        // Locale.ROOT keeps the uppercase mapping the same under every default locale, Turkish
        // casing rules included.
        String upperCode = trimmed.toUpperCase(rootLocale);
        Intrinsics.checkNotNullExpressionValue(upperCode, "toUpperCase(...)");
        if (!COUNTRY_CODE_PATTERN.matches(upperCode)) {
            validCode = null;
        } else {
            validCode = upperCode;
        }
        if (validCode != null) {
            // Switches on the hash and confirms each branch with equals, so a hash collision falls
            // through to the JDK lookup.
            int hashCode = validCode.hashCode();
            if (hashCode != 2307) {
                if (hashCode != 2466) {
                    if (hashCode == 2691 && validCode.equals("TW")) {
                        return "Taiwan";
                    }
                } else if (validCode.equals("MO")) {
                    // Indonesian is matched under both id and the legacy in code that Java locales
                    // can report.
                    if (!Intrinsics.areEqual(locale.getLanguage(), "id") && !Intrinsics.areEqual(locale.getLanguage(), "in")) {
                        return "Macao";
                    }
                    return "Makau";
                }
            } else if (validCode.equals("HK")) {
                return "Hong Kong";
            }
            String displayCountry = new Locale("", validCode).getDisplayCountry(locale);
            // A blank localized name falls back to the uppercased code itself.
            if (StringsKt.isBlank(displayCountry)) {
                return validCode;
            }
            return displayCountry;
        }
        // Null input, or malformed input such as usa, gives an empty string.
        return "";
    }
}
