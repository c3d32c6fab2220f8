package app.ui;

import android.widget.TextView;

import com.talvenia.app.MainActivity;
import com.talvenia.app.R;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class DataUsageLabelUpdater implements Function1 {
    public final MainActivity activity;
    public final long totalBytes;
    public final TextView textView;
    public final Theme theme;

    public DataUsageLabelUpdater(TextView textView, MainActivity activity, long totalBytes, Theme theme) {
        this.textView = textView;
        this.activity = activity;
        this.totalBytes = totalBytes;
        this.theme = theme;
    }

    @Override
    public final Object invoke(Object obj) {
        // obj must be a Double, or the cast throws; the long cast below drops the fraction, so
        // 1536.9 bytes formats as 1536.
        double doubleValue = (Double) obj;
        ServiceBundle serviceBundle = MainActivity.speedSampler;
        MainActivity mainActivity = this.activity;
        String usedText = mainActivity.formatBytes((long) doubleValue);
        // totalBytes is fixed when the listener is built, so only the used amount changes between
        // broadcasts.
        String string = mainActivity.getString(R.string.data_used_of, usedText, mainActivity.formatBytes(this.totalBytes));
        this.textView.setText(mainActivity.highlightSubstring(string, usedText, 2.0f, this.theme.textPrimary, 600));
        return Unit.INSTANCE;
    }
}
