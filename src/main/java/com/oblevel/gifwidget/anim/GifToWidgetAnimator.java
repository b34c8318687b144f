/*
 * Draws animation frames onto a changing set of home-screen app widgets. setAnimation builds one
 * RemoteViews per frame, after which showFrame pushes a frame to every registered widget ID.
 * showError and addWidgetId push a shared placeholder view instead. The ID array is replaced,
 * never changed in place, so the animation thread can read it without taking the lock.
 */
package com.oblevel.gifwidget.anim;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.oblevel.gifwidget.GifWidgetService;
import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.gif.DecodedAnimation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GifToWidgetAnimator implements Animator {
    private final Context context;
    private final AppWidgetManager appWidgetManager;
    private volatile int[] widgetIds = new int[] {};
    private RemoteViews[] remoteViews;
    /**
     * Shared by every new widget; after showError it carries the error image, so widgets added
     * later also show the error.
     */
    private final RemoteViews loadingRemoteView;

    public GifToWidgetAnimator(Context context) {
        this.context = context;
        this.appWidgetManager = AppWidgetManager.getInstance(context);

        loadingRemoteView = new RemoteViews(context.getPackageName(), R.layout.widget_image);
        loadingRemoteView.setImageViewResource(R.id.widget_image, R.drawable.gifwidget_loading_512);
    }

    @Override
    public void setAnimation(DecodedAnimation animation) {
        Intent configureIntent = new Intent(context, GifWidgetService.class);
        configureIntent.setAction("widgetClicked");

        // Clicking any frame sends the action "widgetClicked" to GifWidgetService; the same intent
        // is attached to all frames.
        PendingIntent pendingClickIntent = PendingIntent.getService(
                context,
                0,
                configureIntent,
                PendingIntent.FLAG_IMMUTABLE);

        Bitmap[] bitmaps = animation.frameBitmaps;
        remoteViews = new RemoteViews[bitmaps.length];
        for (int i=0; i < remoteViews.length; i++) {
            remoteViews[i] = new RemoteViews(context.getPackageName(), R.layout.widget_image);
            remoteViews[i].setImageViewBitmap(R.id.widget_image, bitmaps[i]);
            remoteViews[i].setOnClickPendingIntent(R.id.widget_image, pendingClickIntent);
        }
    }

    @Override
    public void showFrame(int frame) {
        // remoteViews is null until setAnimation runs, so this must come after it, and frame must
        // be below the frame count.
        appWidgetManager.updateAppWidget(widgetIds, remoteViews[frame]);
    }

    @Override
    public void showError(Exception error) {
        loadingRemoteView.setImageViewResource(R.id.widget_image, R.drawable.gifwidget_error_512);
        appWidgetManager.updateAppWidget(widgetIds, loadingRemoteView);
    }

    public synchronized void addWidgetId(int widgetId) {
        int oldLength = widgetIds.length;
        int[] newArray = Arrays.copyOf(widgetIds, oldLength + 1);
        newArray[oldLength] = widgetId;

        // The new widget gets the placeholder before its ID is published, so it shows the loading
        // image until the next frame push reaches it.
        appWidgetManager.updateAppWidget(widgetId, loadingRemoteView);
        widgetIds = newArray;
    }

    public synchronized boolean removeWidgetId(int widgetId) {
        // Duplicate IDs collapse into one entry and their order is not kept; the return value
        // tells whether any widget remains.
        Set<Integer> newSet = new HashSet<>(widgetIds.length);
        for (int oldId : widgetIds) {
            if (oldId != widgetId) {
                newSet.add(oldId);
            }
        }
        int N = newSet.size();
        int[] newArray = new int[N];
        int i = 0;
        for (Integer j: newSet) {
            newArray[i] = j;
            i++;
        }

        widgetIds = newArray;
        return N != 0;
    }

    @Override
    public void recycle() {}
}
