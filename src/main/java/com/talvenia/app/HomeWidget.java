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
import collections.ArraysUtil;

import kotlin.enums.EnumEntries;

import java.util.List;
import java.util.concurrent.ExecutorService;

import kotlin.jvm.internal.Intrinsics;

public final class HomeWidget extends AppWidgetProvider {
    /**
     * These are candidate layouts, each tagged with a width and a height.
     */
    public static final List WIDGET_SIZES = ArraysUtil.listOf((Object[]) new FitSpec[]{new FitSpec(110.0f, 40.0f, R.layout.widget_home_row), new FitSpec(110.0f, 84.0f, R.layout.widget_home), new FitSpec(250.0f, 40.0f, R.layout.widget_home_wide)});

    public static final class Toggle extends BroadcastReceiver {
        public static final /* synthetic */ int $r8$clinit = 0;

        @Override // android.content.BroadcastReceiver
        public final void onReceive(Context context, Intent intent) {
            Object obj;
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            // Ignores any other action.
            if (Intrinsics.areEqual(intent.getAction(), "com.talvenia.app.action.WIDGET_TOGGLE")) {
                // The "shown" extra names the state the widget displayed when tapped. A missing or
                // unknown name does nothing.
                EnumEntries entries = ConnectionLook.entries;
                Iterator iterator = entries.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        obj = null;
                        break;
                    }
                    obj = iterator.next();
                    if (Intrinsics.areEqual(((ConnectionLook) obj).name(), intent.getStringExtra("shown"))) {
                        break;
                    }
                }
                ConnectionLook shownLook = (ConnectionLook) obj;
                if (shownLook != null) {
                    // Keeps the broadcast alive past onReceive. The PendingResult is passed to the
                    // handler, which is then responsible for finishing it.
                    BroadcastReceiver.PendingResult goAsync = goAsync();
                    ExecutorService executorService = VpnHelper.executor;
                    VpnHelper.postCallback(context, new ActionHandler(context, shownLook, goAsync, 0));
                }
            }
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int i, Bundle bundle) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "manager");
        Intrinsics.checkNotNullParameter(bundle, "options");
        // From API 31 on, a resize does no refresh here. On older versions it refreshes off the
        // main thread.
        if (Build.VERSION.SDK_INT >= 31) {
            return;
        }
        BroadcastReceiver.PendingResult goAsync = goAsync();
        ExecutorService executorService = VpnHelper.executor;
        VpnHelper.runOffMain(context, new RefreshCallback(goAsync, 0));
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] iArr) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "manager");
        Intrinsics.checkNotNullParameter(iArr, "ids");
        // The refresh runs off the main thread. goAsync keeps the receiver alive until the
        // callback finishes it.
        BroadcastReceiver.PendingResult goAsync = goAsync();
        ExecutorService executorService = VpnHelper.executor;
        VpnHelper.runOffMain(context, new RefreshCallback(goAsync, 1));
    }
}
