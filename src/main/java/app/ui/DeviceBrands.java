/*
 * Holds fixed brand data and one text helper: a list of property keys that look up a device's
 * marketing name, a list of brand display names, a map from lower-case brand keys to their display
 * spelling, and a whitespace normaliser.
 */
package app.ui;

import java.util.List;
import java.util.regex.Pattern;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class DeviceBrands {
   /**
    * The six keys are kept in the order listed, so a caller that stops at the first key with a
    * value gives the earlier keys priority.
    */
   public static final List MARKETING_PROPERTIES = ArraysKt.asList(new String[]{"ro.product.marketname", "ro.product.vendor.marketname", "ro.config.marketing_name", "ro.vendor.oplus.market.name", "ro.oppo.market.name", "ro.vivo.market.name"});
   public static final List BRANDS = ArraysKt.asList(new String[]{"Xiaomi", "Redmi", "POCO", "Huawei", "Honor", "OPPO", "OnePlus", "realme", "vivo", "iQOO", "Samsung", "Galaxy", "Google", "Pixel", "Motorola", "moto", "Lenovo", "nubia", "Infinix", "TECNO", "itel", "Meizu", "ZTE", "Sony", "Nokia", "ASUS", "ROG", "Nothing", "Sharp", "Fairphone"});
   /**
    * Keys are lower-case, so a lookup must lower-case the raw brand first; for example "samsung"
    * gives "Samsung" and "tecno" gives "TECNO". A brand that is not listed gets no entry.
    */
   public static final Object BRAND_MAP = MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("samsung", "Samsung"), new kotlin.Pair("xiaomi", "Xiaomi"), new kotlin.Pair("huawei", "Huawei"), new kotlin.Pair("honor", "Honor"), new kotlin.Pair("oppo", "OPPO"), new kotlin.Pair("oneplus", "OnePlus"), new kotlin.Pair("realme", "realme"), new kotlin.Pair("vivo", "vivo"), new kotlin.Pair("google", "Google"), new kotlin.Pair("motorola", "Motorola"), new kotlin.Pair("lenovo", "Lenovo"), new kotlin.Pair("infinix", "Infinix"), new kotlin.Pair("tecno", "TECNO"), new kotlin.Pair("asus", "ASUS"), new kotlin.Pair("sony", "Sony")});

   public static String collapseWhitespace(String value) {
      // Null becomes an empty string, so the result is never null. Trimming happens before
      // collapsing, so "  Redmi   Note\t12 " becomes "Redmi Note 12" with no leading or trailing
      // space left.
      String trimmed = StringsKt.trim(value == null ? "" : value).toString();
      Pattern pattern = Pattern.compile("\\s+");
      return pattern.matcher(trimmed).replaceAll(" ");
   }
}
