/*
 * Immutable record of a label, a subtitle, a start and end time in milliseconds, and a url; the
 * constructor checks only label for null.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class LabelItem {
    public final String label;
    public final String subtitle;
    public final long startMillis;
    public final long endMillis;
    public final String url;

    public LabelItem(String label, String subtitle, long startMillis, long endMillis, String url) {
        Intrinsics.checkNotNullParameter(label, "label");
        this.label = label;
        this.subtitle = subtitle;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.url = url;
    }
}
