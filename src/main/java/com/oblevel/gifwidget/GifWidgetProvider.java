/*
 * Passes widget broadcasts on to GifWidgetService. An update ignores the given ids and just starts
 * the service, which finds every bound widget itself. A deletion first removes each widget's
 * stored configuration, then sends the ids under ACTION_WIDGETS_DELETED so the service can release
 * their animations.
 */
package com.oblevel.gifwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.oblevel.gifwidget.prefs.WidgetPreferences;

/**
 * The home-screen widget: updates start the service, deletions drop the widgets' settings and
 * animations.
 */
public class GifWidgetProvider extends AppWidgetProvider {

    /**
     * The service's onStartCommand matches this action, then reads the deleted ids from
     * EXTRA_APPWIDGET_IDS.
     */
    static final String ACTION_WIDGETS_DELETED = "widgetsDeleted";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        GifWidgetService.tryStartService(context, new Intent(context, GifWidgetService.class));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            new WidgetPreferences(context, widgetId).remove();
        }
        Intent intent = new Intent(context, GifWidgetService.class);
        intent.setAction(ACTION_WIDGETS_DELETED);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        GifWidgetService.tryStartService(context, intent);
    }
}
