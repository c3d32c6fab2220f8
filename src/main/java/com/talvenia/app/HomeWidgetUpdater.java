/*
 * Renders the VPN connection state into home-screen widget views and pushes them to the given
 * widget ids. On Android 12 and later it builds one view per entry of HomeWidget.WIDGET_SIZES,
 * keyed by size, and sends that single size map to every id. On older versions it reads each
 * widget's reported area and picks one layout per widget. buildRemoteViews does the per-layout
 * work: status visibility, icons, text, accessibility descriptions and tap intents.
 */
package com.talvenia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import app.ui.ResponsiveViews;
import app.ui.FitSpec;
import app.ui.TileAction;
import app.ui.ViewState;
import app.ui.VpnHelper;
import app.ui.VpnUtils;
import app.ui.ConnectionLook;

import kotlin.Pair;
import kotlin.NoWhenBranchMatchedException;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/** Pushes status updates into every installed instance of the widget. */
public abstract class HomeWidgetUpdater {
	public static void updateWidgets(Context context, int[] appWidgetIds, ViewState vpnState) {
		// An empty id array returns before any manager lookup, so nothing is built.
		if (appWidgetIds.length == 0) return;
		var appWidgetManager = AppWidgetManager.getInstance(context);
		if (appWidgetManager == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			List<FitSpec> sizes = HomeWidget.WIDGET_SIZES;
			int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(sizes, 10));
			// The capacity is never below 16; LinkedHashMap keeps the entries in WIDGET_SIZES
			// order.
			var views = new LinkedHashMap<SizeF, RemoteViews>(capacity < 16 ? 16 : capacity);
			for (FitSpec size : sizes) {
				views.put(new SizeF(size.width, size.height), buildRemoteViews(context, vpnState, size.layout));
			}
			appWidgetManager.updateAppWidget(appWidgetIds, ResponsiveViews.create(views));
			return;
		}
		for (int appWidgetId : appWidgetIds) {
			var options = appWidgetManager.getAppWidgetOptions(appWidgetId);
			// Minimum width is paired with maximum height as the available area; each defaults to
			// 0 when the option is absent.
			var minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
			var maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
			var layout = R.layout.widget_home;
			// If either dimension is 0, the widget keeps the widget_home layout.
			if (minWidth > 0 && maxHeight > 0) {
				float width = minWidth;
				float height = maxHeight;
				// Pick the largest size that still fits, i.e. the one nearest to the available area
				FitSpec best = null;
				float bestDistance = 0;
				for (FitSpec size : (List<FitSpec>) HomeWidget.WIDGET_SIZES) {
					// Only sizes that fit in both dimensions are candidates.
					if (size.width <= width && size.height <= height) {
						float deltaX = width - size.width;
						float deltaY = height - size.height;
						// This is the squared distance to the area's corner. Example: an area of
						// 300x200 and candidates of 250x150 and 150x100 give 5000 and 32500, so
						// 250x150 wins. Because the comparison must be strictly greater, a tie
						// keeps the earlier size.
						float distance = deltaY * deltaY + deltaX * deltaX;
						if (best == null || Float.compare(bestDistance, distance) > 0) {
							best = size;
							bestDistance = distance;
						}
					}
				}
				// When nothing fits, the first listed size is used; an empty WIDGET_SIZES list
				// would make first throw NoSuchElementException.
				var bestLayout = best != null ? best : (FitSpec) CollectionsKt.first(HomeWidget.WIDGET_SIZES);
				layout = bestLayout.layout;
			}
			appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, vpnState, layout));
		}
	}
	/**
	 * Each call builds a fresh RemoteViews for one layout, so layoutId must contain every view id
	 * set below.
	 */
	public static RemoteViews buildRemoteViews(Context context, ViewState vpnState, int layoutId) {
		var look = vpnState.look;
		var views = new RemoteViews(context.getPackageName(), layoutId);
		Map<ConnectionLook, Integer> visibilities = MapsKt.mapOf(new Pair[]{
			new Pair(ConnectionLook.CONNECTED, R.id.widget_status_connected),
			new Pair(ConnectionLook.CONNECTING, R.id.widget_status_connecting),
			new Pair(ConnectionLook.DISCONNECTED, R.id.widget_status_disconnected)
		});
		// Exactly the status view matching look is VISIBLE; the other two are GONE.
		for (var entry : visibilities.entrySet()) {
			var state = entry.getKey();
			int viewId = entry.getValue();
			views.setViewVisibility(viewId, state == look ? View.VISIBLE : View.GONE);
		}
		var tap = vpnState.tap;
		Integer statusViewId = visibilities.get(look);
		// A look with no entry in the map, including null, throws before any text is set.
		if (statusViewId == null && !visibilities.containsKey(look)) {
			throw new NoSuchElementException("Key " + look + " is missing in the map.");
		}
		// The status string goes into the one status view that was just made visible.
		views.setTextViewText(statusViewId, VpnUtils.getLocalizedString(context, vpnState.status));
		int lockIcon;
		// Each of the three looks has its own lock drawable; any other value throws.
		switch (look) {
			case DISCONNECTED:
				lockIcon = R.drawable.widget_lock_disconnected;
				break;
			case CONNECTING:
				lockIcon = R.drawable.widget_lock_connecting;
				break;
			case CONNECTED:
				lockIcon = R.drawable.widget_lock_connected;
				break;
			default:
				throw new NoWhenBranchMatchedException();
		}
		views.setImageViewResource(R.id.widget_lock, lockIcon);
		views.setTextViewText(R.id.widget_place, VpnHelper.locationLabel(context, vpnState.place));
		int powerIcon;
		switch (look) {
			case DISCONNECTED:
				powerIcon = R.drawable.widget_power_disconnected;
				break;
			case CONNECTING:
				powerIcon = R.drawable.widget_power_connecting;
				break;
			case CONNECTED:
				powerIcon = R.drawable.widget_power_connected;
				break;
			default:
				throw new NoWhenBranchMatchedException();
		}
		views.setImageViewResource(R.id.widget_power, powerIcon);
		// The progress view shows only while connecting.
		views.setViewVisibility(R.id.widget_progress, look == ConnectionLook.CONNECTING ? View.VISIBLE : View.GONE);
		views.setContentDescription(R.id.widget_body, VpnHelper.statusText(context, vpnState));
		views.setContentDescription(R.id.widget_toggle, VpnUtils.getLocalizedString(context, vpnState.action));
		// Tapping the body always opens the app, using request code 20.
		views.setOnClickPendingIntent(R.id.widget_body,
			PendingIntent.getActivity(
				context, 20,
				VpnHelper.buildIntent(context, TileAction.OPEN_APP),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
			)
		);
		// The toggle's target depends on tap's ordinal. Ordinals 2 and 3 launch an activity built
		// from tap, with request codes 20 and 21. Every other ordinal sends a broadcast to
		// HomeWidget.Toggle with request code 22.
		views.setOnClickPendingIntent(R.id.widget_toggle,
			switch (tap.ordinal()) {
				case 2 ->
					PendingIntent.getActivity(
						context, 20,
						VpnHelper.buildIntent(context, tap),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
					);
				case 3 ->
					PendingIntent.getActivity(
						context, 21,
						VpnHelper.buildIntent(context, tap),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
					);
				default ->
					PendingIntent.getBroadcast(
						context, 22,
						new Intent(context, HomeWidget.Toggle.class)
							.setAction("com.talvenia.app.action.WIDGET_TOGGLE")
							.putExtra("shown", look.name()),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
					);
			}
		);
		return views;
	}
}
