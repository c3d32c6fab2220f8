/*
 * Handles PackageInstaller status broadcasts for an app update install. A pending-user-action
 * status starts the system confirmation activity carried in the broadcast. Any other non-success,
 * non-aborted status is logged, and the "url" extra, if present, is opened through
 * UpdateChecker.openUrl as a fallback.
 */
package com.talvenia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import app.ui.UpdateChecker;

import kotlin.jvm.internal.Intrinsics;

public final class InstallResult extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A missing status reads as STATUS_FAILURE. Success and an aborted install do nothing.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        // Statuses other than pending-user-action fall into this branch; only real failures reach
        // the fallback, while success and a user abort end silently.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            if (status != PackageInstaller.STATUS_SUCCESS && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                StringBuilder sb = new StringBuilder("update: install failed (");
                sb.append(status);
                sb.append(')');
                Log.i("TalveNia", sb.toString());
                String url = intent.getStringExtra("url");
                if (url == null) {
                    return;
                }
                UpdateChecker.openUrl(context, url);
                return;
            }
            return;
        }
        // The confirmation screen arrives as the EXTRA_INTENT parcelable; if it is missing there
        // is nothing to show and no fallback is tried.
        Intent confirmIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
        if (confirmIntent == null) {
            return;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity. If
            // the start throws, the same URL fallback used for failures applies.
            context.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception unused) {
            String url = intent.getStringExtra("url");
            if (url == null) {
                return;
            }
            UpdateChecker.openUrl(context, url);
        }
    }
}
