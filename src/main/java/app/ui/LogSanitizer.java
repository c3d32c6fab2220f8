package app.ui;

import java.util.List;

public abstract class LogSanitizer {
    public static final z.f_2 VERSION_PATTERN;
    public static final z.f_2 SAFE_TOKEN_PATTERN;
    public static final List PATTERNS;

    static {
        VERSION_PATTERN = new z.f_2("\\d{1,6}(\\.\\d{1,6}){0,2}");
        SAFE_TOKEN_PATTERN = new z.f_2("[A-Za-z0-9_.:-]{1,60}");
        // Each entry pairs a pattern with a predicate on the matched text. In order the patterns
        // are UUID, MAC, dotted IPv4, colon-separated hex and a long base64-like run. One accepted
        // match anywhere drops the whole value.
        PATTERNS = i.h_2.t(new h.b_2[]{new h.b_2(new z.f_2(0, "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"), new ActionFunction(18)), new h.b_2(new z.f_2(0, "(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}"), new ActionFunction(19)), new h.b_2(new z.f_2("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b"), new ActionFunction(20)), new h.b_2(new z.f_2(0, "[0-9a-f:]*:[0-9a-f:]*:[0-9a-f:]*"), new ActionFunction(21)), new h.b_2(new z.f_2("[A-Za-z0-9+/=_-]{20,}"), new ActionFunction(22))});
    }

    /**
     * Returns null for null input, for input rejected by SAFE_TOKEN_PATTERN, for any accepted
     * PATTERNS hit and for input failing the final '.' and ':' checks. Otherwise the input is
     * returned unchanged.
     */
    public static String sanitize(String str) {
        if (str != null) {
            if (SAFE_TOKEN_PATTERN.a(str)) {
                List<h.b_2> list = PATTERNS;
                if (!list.isEmpty()) {
                    boolean matched = false;
                    // The labelled break leaves both loops at the first accepted match, so later
                    // patterns are not tried.
                    loop0: for (h.b_2 entry : list) {
                        z.f_2 pattern = (z.f_2) entry.a;
                        r.l_2 predicate = (r.l_2) entry.b;
                        pattern.getClass();
                        if (str.length() < 0) {
                            throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + str.length());
                        }
                        DeferredTask2 deferredTask2 = new DeferredTask2(pattern, str, 5);
                        z.e_2 sequenceOptions = z.e_2.i;
                        y.d_2 matches = new y.d_2(new y.e_2(deferredTask2));
                        while (matches.hasNext()) {
                            if (((Boolean) predicate.b(((z.d_2) matches.next()).b())).booleanValue()) {
                                matched = true;
                                break loop0;
                            }
                        }
                    }
                    // Values that look like identifiers or addresses are dropped.
                    if (matched) {
                        str = null;
                    }
                }
                // These checks run even when no pattern matched.
                if (str != null && !z.h_2.y(str, '.') && !z.h_2.y(str, ':')) {
                    return str;
                }
            }
            return null;
        }
        return null;
    }
}
