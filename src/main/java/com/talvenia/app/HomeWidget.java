/*
 * Drives the app's home-screen widget and handles taps on its toggle. A system update, or on
 * versions before Android 12 an options change, calls goAsync and hands the pending result to a
 * RefreshCallback that VpnHelper.runOffMain runs, so the broadcast stays open while that work
 * happens off the main thread. The nested Toggle receiver turns the "shown" extra back into a
 * ConnectionLook. It then posts an ActionHandler that carries that look, the pending result and
 * the widget-apply kind. WIDGET_SIZES pairs two float dimensions with each of three widget
 * layouts.
 */
package com.talvenia.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.ui.ActionHandler;
import app.ui.ConnectionLook;
import app.ui.FitSpec;
import app.ui.RefreshCallback;
import app.ui.VpnHelper;

import java.util.Iterator;
import kotlin.collections.CollectionsKt;

import kotlin.enums.EnumEntries;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class HomeWidget extends AppWidgetProvider {
    /**
     * Three specs in fixed order: row layout, standard layout and wide layout. Each carries two
     * float dimensions passed to FitSpec together with its layout resource.
     */
    public static final List WIDGET_SIZES = CollectionsKt.listOf(new FitSpec[]{new FitSpec(110.0f, 40.0f, R.layout.widget_home_row), new FitSpec(110.0f, 84.0f, R.layout.widget_home), new FitSpec(250.0f, 40.0f, R.layout.widget_home_wide)});

    public static final class Toggle extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public final void onReceive(Context context, Intent intent) {
            Object match;
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            // Only the widget toggle action is handled; a broadcast with any other action returns
            // without doing anything.
            if (Intrinsics.areEqual(intent.getAction(), "com.talvenia.app.action.WIDGET_TOGGLE")) {
                EnumEntries entries = ConnectionLook.entries;
                Iterator iterator = entries.iterator();
                // Linear search of ConnectionLook entries for the one whose name() equals the
                // "shown" extra. If the extra is absent or names no entry, the loop runs out and
                // match is null.
                while (true) {
                    if (!iterator.hasNext()) {
                        match = null;
                        break;
                    }
                    match = iterator.next();
                    if (Intrinsics.areEqual(((ConnectionLook) match).name(), intent.getStringExtra("shown"))) {
                        break;
                    }
                }
                ConnectionLook shownLook = (ConnectionLook) match;
                // No matching look means the tap is dropped, and goAsync is not called.
                if (shownLook != null) {
                    // goAsync keeps the broadcast alive after onReceive returns; the pending
                    // result travels inside the ActionHandler together with the look the widget
                    // showed when tapped.
                    BroadcastReceiver.PendingResult pendingResult = goAsync();
                    VpnHelper.postCallback(context, new ActionHandler(context, shownLook, pendingResult, ActionHandler.KIND_WIDGET_APPLY));
                }
            }
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "manager");
        Intrinsics.checkNotNullParameter(newOptions, "options");
        // From Android 12 (API 31) an options change returns here without a refresh; below that,
        // every options change triggers the same refresh path as onUpdate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return;
        }
        BroadcastReceiver.PendingResult pendingResult = goAsync();
        // The RefreshCallback differs from the one in onUpdate only in its second argument: 0
        // here, 1 there.
        VpnHelper.runOffMain(context, new RefreshCallback(pendingResult, 0));
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "manager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "ids");
        BroadcastReceiver.PendingResult pendingResult = goAsync();
        VpnHelper.runOffMain(context, new RefreshCallback(pendingResult, 1));
    }
}
