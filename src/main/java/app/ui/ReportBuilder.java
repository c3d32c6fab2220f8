package app.ui;

import kotlin.collections.SetsKt;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class ReportBuilder {
    public final static Set connectionStates = SetsKt.setOf(new String[]{"connected", "connecting", "disconnecting", "disconnected", "error"});
    public final static Regex controlCharPattern = new Regex("[\\u0000-\\u0008\\u000B-\\u001F\\u007F]");

    public static JSONObject buildReport(String message, DetailsInfo diagnostics, JSONObject context) {
        try {
            if (!isMessageValid(message, true)) {
                return null;
            }
            String normalized = normalizeText(message);
            int n = 1;
            int length = normalized.length();
            if (n > length || length >= 2001) {
                normalized = null;
            }
            if (normalized == null) {
                normalized = "";
            }
            JSONObject json = new JSONObject();
            json.put("message", normalized);
            json.put("platform", "android");
            json.put("report", context);
            String appVersion = truncate(40, "0.1.61");
            if (appVersion != null) {
                json.put("appVersion", appVersion);
            }
            String system = truncate(120, diagnostics.system);
            if (system != null) {
                json.put("system", system);
            }
            String language = diagnostics.language;
            if (language != null) {
                if (!language.equals("id") && !language.equals("en")) {
                    n = 0;
                }
                if (n == 0) {
                    language = null;
                }
                if (language != null) {
                    json.put("language", language);
                }
            }
            String connection = diagnostics.connection;
            if (!connectionStates.contains(connection)) {
                connection = null;
            }
            if (connection != null) {
                json.put("connection", connection);
            }
            String location = truncate(80, diagnostics.location);
            if (location != null) {
                json.put("location", location);
            }
            json.put("smartRoute", true);
            json.put("blockAds", diagnostics.blockAds.booleanValue());
            return json;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static String normalizeText(String text) {
        boolean isSpace;
        String newlines = StringsKt.replace(text, "\r\n", "\n", false).replace('\r', '\n');
        Intrinsics.checkNotNullExpressionValue(newlines, "replace(...)");
        String cleaned = controlCharPattern.toPattern().matcher(newlines).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(cleaned, "replaceAll(...)");
        int end = cleaned.length() - 1;
        boolean fromEnd = false;
        int start = 0;
        while (start <= end) {
            char ch = cleaned.charAt(!fromEnd ? start : end);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch) && ch != 65279) {
                isSpace = false;
            } else {
                isSpace = true;
            }
            if (!fromEnd) {
                if (!isSpace) {
                    fromEnd = true;
                } else {
                    start++;
                }
            } else if (!isSpace) {
                break;
            } else {
                end--;
            }
        }
        return cleaned.subSequence(start, end + 1).toString();
    }

    public static String truncate(int maxLength, String text) {
        String shortened;
        if (text == null) {
            return null;
        }
        Pattern whitespace = Pattern.compile("[\\u0000-\\u001F\\u007F\\s]+");
        Intrinsics.checkNotNullExpressionValue(whitespace, "compile(...)");
        String collapsed = whitespace.matcher(text).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(collapsed, "replaceAll(...)");
        String cleaned = StringsKt.trim(collapsed).toString();
        if (cleaned.length() > maxLength) {
            String head = StringsKt.take(cleaned, maxLength);
            if (head.length() == 0) {
                throw new NoSuchElementException("Char sequence is empty.");
            } else if (Character.isHighSurrogate(head.charAt(StringsKt.getLastIndex(head)))) {
                shortened = StringsKt.take(head, head.length() - 1 < 0 ? 0 : head.length() - 1);
            } else {
                shortened = head;
            }
            cleaned = StringsKt.trim(shortened).toString();
        }
        if (cleaned.length() == 0) {
            return null;
        }
        return cleaned;
    }

    public static boolean isMessageValid(String message, boolean allowEmpty) {
        Intrinsics.checkNotNullParameter(message, "input");
        int length = normalizeText(message).length();
        if (length <= 2000 && (length > 0 || allowEmpty)) {
            return true;
        }
        return false;
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
