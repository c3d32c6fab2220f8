/*
 * Feeds a list of location JSON objects to an Android list view, with an extra header row at
 * position 0 that shows the automatically chosen location. Rows 1 to n show items[position - 1],
 * so getCount, getItem and getView all shift positions by one. Row views come from MainActivity's
 * row builders and are sized and padded in dp through activity.ui. Check marks go on the header
 * when showSelection is true, and otherwise on the row whose id equals the activity's
 * selectedLocation.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class ServerListAdapter extends BaseAdapter {
    /**
     * Declared as Object but always the List passed to the constructor, and cast at each use.
     */
    public final Object items;
    public final MainActivity activity;
    /**
     * True puts the check mark on the header row instead of the selected server row.
     */
    public final boolean showSelection;

    public ServerListAdapter(List items, MainActivity activity, boolean showSelection) {
        this.items = items;
        this.activity = activity;
        this.showSelection = showSelection;
    }

    // Check mark shown on the selected row; null when the row is not selected.
    public static final ImageView createCheckIcon(MainActivity activity, boolean selected) {
        // Throws if activity.ui is unset. The icon is 20 by 20 dp and tinted with the current
        // theme's accent.
        if (selected) {
            ViewFactory ui = activity.ui;
            if (ui == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            ImageView view = ui.createIcon(R.drawable.ic_check, VpnUtils.currentTheme.accent);
            ViewFactory ui2 = activity.ui;
            if (ui2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int size = ui2.dp(20);
            ViewFactory ui3 = activity.ui;
            if (ui3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            view.setLayoutParams(ViewFactory.createLayoutParams(ui2, size, ui3.dp(20), 0, 0, 0, 0, 0, 252));
            return view;
        }
        return null;
    }

    public int getCount() {
        // One more than the item count, for the header: 3 items give 4 rows, and an empty list
        // gives 1.
        return ((List) this.items).size() + 1;
    }

    public Object getItem(int position) {
        // The header has no backing item, so position 0 yields null.
        if (position == 0) {
            return null;
        }
        return ((List) this.items).get(position - 1);
    }

    public long getItemId(int position) {
        // Ids follow positions, not item contents.
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        boolean available = false;
        // The search stops at the first item whose id matches, so a later item with the same id
        // never appears in the header.
        if (position == 0) {
            Iterator it = ((Iterable) this.items).iterator();
            JSONObject match;
            while (true) {
                if (!it.hasNext()) {
                    match = null;
                    break;
                }
                JSONObject location = (JSONObject) it.next();
                // The header shows the item whose id equals autoLocation of the whole
                // list, or null if none does.
                if (Intrinsics.areEqual((Object) location.optString("id"), (Object) this.activity.autoLocation((List) this.items))) {
                    match = location;
                    break;
                }
            }
            MainActivity mv = this.activity;
            final ImageView checkIcon = createCheckIcon(mv, this.showSelection);
            View row = mv.createLocationRow(match, (List) this.items, checkIcon);
            ViewFactory ui = this.activity.ui;
            if (ui == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            // Header and server rows get the same 64 dp minimum height, 24 dp horizontal padding
            // and 10 dp vertical padding.
            row.setMinimumHeight(ui.dp(64));
            ViewFactory ui2 = this.activity.ui;
            if (ui2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int left = ui2.dp(24);
            ViewFactory ui3 = this.activity.ui;
            if (ui3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int top = ui3.dp(10);
            ViewFactory ui4 = this.activity.ui;
            if (ui4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int right = ui4.dp(24);
            ViewFactory ui5 = this.activity.ui;
            if (ui5 != null) {
                row.setPadding(left, top, right, ui5.dp(10));
                return row;
            }
            // ui must be set before any row is built, or this throws.
            Intrinsics.throwUninitializedPropertyAccessException("ui");
            throw null;
        } else {
            // position - 1 undoes the header offset, so position 1 shows items[0].
            JSONObject location = (JSONObject) ((List) this.items).get(position - 1);
            // A server row shows a check only when showSelection is false, so the header and a
            // server row never both show one.
            final ImageView checkIcon = createCheckIcon(this.activity, (!this.showSelection && Intrinsics.areEqual((Object) location.optString("id"), (Object) this.activity.selectedLocation)));
            View row = this.activity.createServerRow(location, checkIcon);
            ViewFactory ui6 = this.activity.ui;
            if (ui6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            row.setMinimumHeight(ui6.dp(64));
            ViewFactory ui7 = this.activity.ui;
            if (ui7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int left = ui7.dp(24);
            ViewFactory ui8 = this.activity.ui;
            if (ui8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int top = ui8.dp(10);
            ViewFactory ui9 = this.activity.ui;
            if (ui9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            int right = ui9.dp(24);
            ViewFactory ui10 = this.activity.ui;
            if (ui10 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ui");
                throw null;
            }
            row.setPadding(left, top, right, ui10.dp(10));
            // optBoolean gives false when "available" is missing, so such rows are dimmed to 55%
            // opacity like unavailable ones.
            if (location.optBoolean("available")) {
                available = true;
            }
            row.setAlpha(available ? 1.0f : 0.55f);
            return row;
        }
    }
}
