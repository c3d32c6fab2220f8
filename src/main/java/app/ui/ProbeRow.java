package app.ui;

import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The views of one location row that show its latency: the latency text and the slot holding the
 * row's signal bars. MainActivity.updateLatencyRow refreshes both.
 */
public final class ProbeRow {
    public final TextView latencyText;
    public final FrameLayout signalSlot;

    public ProbeRow(TextView latencyText, FrameLayout signalSlot) {
        this.latencyText = latencyText;
        this.signalSlot = signalSlot;
    }
}
