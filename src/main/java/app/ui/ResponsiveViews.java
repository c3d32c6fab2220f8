package app.ui;

import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.Map;

/** Builds widget views that the launcher picks by size (API 31 and later). */
public final class ResponsiveViews {
    public static RemoteViews create(Map<SizeF, RemoteViews> sizes) {
        return new RemoteViews(sizes);
    }
}
