package com.talvenia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.ui.UpdateChecker;

import kotlin.jvm.internal.Intrinsics;

public final class InstallResult extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A missing status reads as 1 (STATUS_FAILURE). -1 is STATUS_PENDING_USER_ACTION, 0 is
        // success and 3 is aborted, and those last two do nothing.
        int intExtra = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
        if (intExtra != -1) {
            if (intExtra != 0 && intExtra != 3) {
                StringBuilder sb = new StringBuilder("update: install failed (");
                sb.append(intExtra);
                sb.append(')');
                Log.i("TalveNia", sb.toString());
                String stringExtra = intent.getStringExtra("url");
                if (stringExtra == null) {
                    return;
                }
                // When the install fails, the "url" extra is opened instead, if present.
                UpdateChecker.openUrl(context, stringExtra);
                return;
            }
            return;
        }
        Intent intent2 = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
        if (intent2 == null) {
            return;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver context. If
            // the launch fails, the url fallback is used.
            context.startActivity(intent2.addFlags(268435456));
        } catch (Exception unused) {
            String stringExtra2 = intent.getStringExtra("url");
            if (stringExtra2 == null) {
                return;
            }
            UpdateChecker.openUrl(context, stringExtra2);
        }
    }
}
