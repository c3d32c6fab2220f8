/*
 * Filters a string before it is logged. sanitize returns the text only if it is a short token of
 * letters, digits and _ . : -, no part matched by PATTERNS is flagged by its paired function, and
 * it contains no dot or colon; otherwise it returns null. PATTERNS is checked in list order and
 * stops at the first flagged match.
 */
package app.ui;

import java.util.List;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public abstract class LogSanitizer {
    public static final kotlin.text.Regex VERSION_PATTERN;
    public static final kotlin.text.Regex SAFE_TOKEN_PATTERN;
    public static final List PATTERNS;

    static {
        VERSION_PATTERN = new kotlin.text.Regex("\\d{1,6}(\\.\\d{1,6}){0,2}");
        // One to sixty characters from a restricted set; spaces, slashes or longer text fail the
        // whole check.
        SAFE_TOKEN_PATTERN = new kotlin.text.Regex("[A-Za-z0-9_.:-]{1,60}");
        // The patterns cover UUIDs, MAC-style byte groups, dotted quads, colon-separated hex and
        // runs of 20 or more base64-like characters.
        PATTERNS = ArraysKt.asList(new kotlin.Pair[]{new kotlin.Pair(new kotlin.text.Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", kotlin.text.RegexOption.IGNORE_CASE), new ActionFunction(18)), new kotlin.Pair(new kotlin.text.Regex("(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}", kotlin.text.RegexOption.IGNORE_CASE), new ActionFunction(19)), new kotlin.Pair(new kotlin.text.Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b"), new ActionFunction(20)), new kotlin.Pair(new kotlin.text.Regex("[0-9a-f:]*:[0-9a-f:]*:[0-9a-f:]*", kotlin.text.RegexOption.IGNORE_CASE), new ActionFunction(21)), new kotlin.Pair(new kotlin.text.Regex("[A-Za-z0-9+/=_-]{20,}"), new ActionFunction(22))});
    }

    public static String sanitize(String text) {
        if (text != null) {
            if (SAFE_TOKEN_PATTERN.matches(text)) {
                List<kotlin.Pair> list = PATTERNS;
                if (!list.isEmpty()) {
                    boolean matched = false;
                    search: for (kotlin.Pair entry : list) {
                        kotlin.text.Regex pattern = (kotlin.text.Regex) entry.getFirst();
                        Function1 predicate = (Function1) entry.getSecond();
                        pattern.getClass();
                        if (text.length() < 0) {
                            throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + text.length());
                        }
                        // Every match of the pattern goes to its paired function, and one true
                        // answer stops all further searching.
                        java.util.Iterator matches = pattern.findAll(text, 0).iterator();
                        while (matches.hasNext()) {
                            if (((Boolean) predicate.invoke(((kotlin.text.MatchResult) matches.next()).getValue())).booleanValue()) {
                                matched = true;
                                break search;
                            }
                        }
                    }
                    // Values that look like identifiers or addresses are dropped.
                    if (matched) {
                        text = null;
                    }
                }
                // Dots and colons reject the text even when no pattern flagged it: a.b passes the
                // token check but still returns null.
                if (text != null && !StringsKt.contains(text, '.', false) && !StringsKt.contains(text, ':', false)) {
                    return text;
                }
            }
            return null;
        }
        return null;
    }
}
