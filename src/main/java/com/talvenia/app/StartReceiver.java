/*
 * Resumes the connection when the device finishes booting or when this app's package has been
 * replaced. ResumeHelper.resumeConnection receives a reason string and a flag that is true only
 * for boot. Any other action, or a null action, is ignored.
 */
package com.talvenia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.ResumeHelper;

import kotlin.jvm.internal.Intrinsics;

public final class StartReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        if (action != null) {
            // The action is matched by hashCode first. The equals check after each hash then
            // confirms the exact string, since different strings can share a hash.
            int hashCode = action.hashCode();
            if (hashCode != 798292259) {
                if (hashCode != 1737074039) {
                    return;
                }
                if (!action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
                    return;
                }
                ResumeHelper.resumeConnection(context, "app updated", false);
                return;
            } else if (!action.equals("android.intent.action.BOOT_COMPLETED")) {
                return;
            } else {
                ResumeHelper.resumeConnection(context, "phone started", true);
                return;
            }
        }
    }
}
