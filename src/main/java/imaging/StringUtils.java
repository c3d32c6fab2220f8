/*
 * Checks at class load whether the Shift_JIS, GB2312 and EUC-JP charsets exist, storing null for
 * any the platform lacks. It also records whether the default charset is one of the two Japanese
 * ones. There are no methods; callers read the static fields.
 */
package imaging;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public abstract class StringUtils {
    public static final Charset GB2312;
    public static final boolean defaultIsCjk;
    public static final Charset DEFAULT_CHARSET = Charset.defaultCharset();
    public static final Charset SHIFT_JIS;

    static {
        Charset charset;
        Charset charset2 = null;
        try {
            // Charset.forName throws UnsupportedCharsetException for a charset the runtime does
            // not provide; it is caught and the charset stays null.
            charset = Charset.forName("SJIS");
        } catch (UnsupportedCharsetException e) {
            charset = null;
        }
        SHIFT_JIS = charset;
        try {
            charset2 = Charset.forName("GB2312");
        } catch (UnsupportedCharsetException e2) {
        }
        GB2312 = charset2;
        Charset charset3 = null;
        try {
            charset3 = Charset.forName("EUC_JP");
        } catch (UnsupportedCharsetException e3) {
        }
        // Only Shift_JIS or EUC-JP as the default makes this true; a GB2312 or UTF-8 default gives
        // false.
        defaultIsCjk = (charset != null && charset.equals(DEFAULT_CHARSET)) || (charset3 != null && charset3.equals(DEFAULT_CHARSET));
    }
}
