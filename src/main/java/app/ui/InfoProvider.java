/*
 * Returns a value picked by the kind fixed at construction, reading fresh platform data on every
 * call. Kinds 0, 1 and 6 return the boot clock in milliseconds, and kind 7 returns wall-clock
 * seconds. Kind 2 builds a device display name from build fields, a system property and brand
 * tables. Kind 4 reads this app's traffic counters. Kinds 3, 5 and 8 return constants, and any
 * other kind builds a new StateHolder around a main-thread Handler.
 */
package app.ui;

import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.talvenia.app.ConnectionService;
import com.talvenia.app.MainActivity;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Each kind selects a different value for invoke(); kinds 3 to 8 and the default need no state beyond
 * the kind.
 */
public final class InfoProvider implements Function0 {
    /**
     * Set once and never changed, so a given instance always takes the same branch of invoke.
     */
    public final int kind;

    public InfoProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // elapsedRealtime counts milliseconds since boot, including deep sleep, so it does
                // not jump when the user changes the wall clock.
                return SystemClock.elapsedRealtime();
            case 1:
                {
                    return SystemClock.elapsedRealtime();
                }
            case 2:
                {
                    // Builds a readable device name from the manufacturer, the model and the marketing name property
                    String manufacturer = Build.MANUFACTURER;
                    String model = Build.MODEL;
                    Iterable propertyNames = DeviceBrands.MARKETING_PROPERTIES;
                    Intrinsics.checkNotNullParameter(propertyNames, "<this>");
                    Iterator iterator = propertyNames.iterator();
                    String marketingName;
                    String property;
                    // Tries the property keys in order and stops at the first one whose value is
                    // non-empty after whitespace is collapsed; if none has a value, the loop ends
                    // with property null.
                    do {
                        boolean hasNext = iterator.hasNext();
                        // Reset on every pass, so marketingName is null whenever the loop ends; it
                        // is only given a value further down.
                        marketingName = null;
                        if (!hasNext) {
                            property = null;
                            break;
                        }
                        String key = (String) iterator.next();
                        Intrinsics.checkNotNullParameter(key, "p0");
                        // Reflection failures and non-string results both give null, which the
                        // loop condition treats like an empty value, so the next key is tried.
                        try {
                            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                                    .invoke(null, key);
                            if (value instanceof String) {
                                property = (String) value;
                            } else {
                                property = null;
                            }
                        } catch (Throwable e) {
                            property = null;
                        }
                    } while (DeviceBrands.collapseWhitespace(property).length() <= 0);
                    String brand = DeviceBrands.collapseWhitespace(manufacturer);
                    // The key is lowercased with Locale.ROOT so the map lookup does not depend on
                    // the device language; a mapped value replaces the cleaned manufacturer, and
                    // an unmapped one keeps it.
                    String brandKey = brand.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(brandKey, "toLowerCase(...)");
                    String mappedBrand = (String) ((Map) DeviceBrands.BRAND_MAP).get(brandKey);
                    if (mappedBrand != null) {
                        brand = mappedBrand;
                    }
                    String name = DeviceBrands.collapseWhitespace(model);
                    String cleanedProperty = DeviceBrands.collapseWhitespace(property);
                    // The property only counts as a marketing name when it is non-empty and
                    // differs from the model ignoring case, so a model "X1" with property "x1" has
                    // none.
                    if (cleanedProperty.length() != 0 && !cleanedProperty.equalsIgnoreCase(name)) {
                        marketingName = cleanedProperty;
                    }
                    if (marketingName != null) {
                        if (brand.length() == 0) {
                            name = marketingName;
                            String trimmed = StringsKt.trim(name).toString();
                            // Every return trims, falls back to "Android" when empty, cuts to 80
                            // characters, then trims again, because the cut can leave a trailing
                            // space.
                            return StringsKt.trim(StringsKt.take(trimmed.length() == 0 ? "Android" : trimmed, 80)).toString();
                        }
                        List brands = DeviceBrands.BRANDS;
                        if (brands == null || !brands.isEmpty()) {
                            // A marketing name that equals a known brand, or starts with one
                            // followed by a space (ignoring case), is returned alone; "brand X1"
                            // with known brand "Brand" keeps the brand from being written twice.
                            for (String knownBrand : (List<String>) brands) {
                                if (!marketingName.equalsIgnoreCase(knownBrand)
                                        && !StringsKt.startsWith(marketingName, knownBrand + " ", true)) {
                                    continue;
                                }
                                // The marketing name already starts with a brand
                                String trimmedName = StringsKt.trim(marketingName).toString();
                                return StringsKt.trim(StringsKt.take(trimmedName.length() == 0 ? "Android" : trimmedName, 80))
                                        .toString();
                            }
                        }
                    }
                    // Otherwise the brand prefixes the marketing name; with no marketing name, it
                    // prefixes the model unless the model already starts with it ignoring case, so
                    // brand "Foo" and model "foo 5" stay "foo 5".
                    if (marketingName != null) {
                        name = brand + " " + marketingName;
                    } else if (brand.length() != 0 && !StringsKt.startsWith(name, brand, true)) {
                        name = brand + " " + name;
                    }
                    String trimmedResult = StringsKt.trim(name).toString();
                    return StringsKt.trim(StringsKt.take(trimmedResult.length() == 0 ? "Android" : trimmedResult, 80)).toString();
                }
            case 3:
                return Boolean.TRUE;
            case 4:
                {
                    // The counters cover only this app's UID and are paired with the boot-clock
                    // time at which they were read.
                    int myUid = android.os.Process.myUid();
                    return new Reading(TrafficStats.getUidRxBytes(myUid), TrafficStats.getUidTxBytes(myUid),
                            SystemClock.elapsedRealtime());
                }
            case 5:
                {
                    return Unit.INSTANCE;
                }
            case 6:
                return SystemClock.elapsedRealtime();
            case 7:
                // Integer division truncates to whole seconds since the epoch.
                return System.currentTimeMillis() / 1000;
            case 8:
                return Unit.INSTANCE;
            default:
                {
                    // The Handler is bound to the main looper, so work posted through it runs on
                    // the UI thread; every call builds a new StateHolder.
                    Handler handler = new Handler(Looper.getMainLooper());
                    return new StateHolder(new PayloadFunction(4, handler), new ActionFunction(26));
                }
        }
    }
}
