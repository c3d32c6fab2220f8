/*
 * Accessibility delegate that lets the platform fill in a view's node info and then sets a fixed
 * hint text on it.
 */
package app.ui;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import kotlin.jvm.internal.Intrinsics;

public final class HintAccessibilityDelegate extends View.AccessibilityDelegate {
    public final String hintText;

    public HintAccessibilityDelegate(String hintText) {
        this.hintText = hintText;
    }

    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
        Intrinsics.checkNotNullParameter(view, "host");
        Intrinsics.checkNotNullParameter(accessibilityNodeInfo, "info");
        super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
        // This runs after the super call, so the hint replaces any hint the default pass set.
        // setHintText needs API level 26 or higher.
        accessibilityNodeInfo.setHintText(this.hintText);
    }
}
