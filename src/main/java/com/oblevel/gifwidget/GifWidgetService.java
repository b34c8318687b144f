/*
 * Keeps one animation per distinct WidgetConfiguration and maps each widget id to its
 * configuration, so widgets with equal configurations reuse one decode, animator and
 * AnimatingThread. Every start command first handles removals: a reconfigured widget from
 * "widgetConfigured", or deleted ones from ACTION_WIDGETS_DELETED. It then rescans all bound
 * widgets and adds those not yet mapped. Decodes run on one background executor, and their Futures
 * go to the threads and, through ServiceBinder, to bound clients. Both maps are guarded by the
 * service's monitor, which the screen receiver also takes before it pauses or resumes the threads.
 */
package com.oblevel.gifwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.oblevel.gifwidget.anim.AnimatingThread;
import com.oblevel.gifwidget.anim.GifToWidgetAnimator;
import com.oblevel.gifwidget.gif.DecodedAnimation;
import com.oblevel.gifwidget.gif.GifUtils;
import com.oblevel.gifwidget.prefs.PreferenceException;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Plays the GIF of every configured widget. Widgets with equal configurations share one
 * animator and one animating thread.
 */
public class GifWidgetService extends Service {

    /**
     * A single thread, so decodes run one at a time in the order submitted; onDestroy shuts it
     * down with shutdownNow.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Keyed through WidgetConfiguration's equals and hashCode, so an equal configuration from
     * another widget finds the entry already playing.
     */
    private final Map<WidgetConfiguration, Animation> animations = new HashMap<>();
    /**
     * A widget id present here already has an animation, so animateAllWidgets skips it.
     */
    private final Map<Integer, WidgetConfiguration> widgetConfigurations = new HashMap<>();
    private final IBinder binder = new ServiceBinder();

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only SCREEN_ON and SCREEN_OFF, so every other action seen here is
            // SCREEN_OFF and pauses.
            boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            synchronized (GifWidgetService.this) {
                for (Animation animation : animations.values()) {
                    if (screenOn) {
                        animation.thread.resume();
                    } else {
                        animation.thread.pause();
                    }
                }
            }
        }
    };

    /**
     * Starts the service, logging instead of failing where Android refuses a start from the
     * background.
     */
    public static void tryStartService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Log.w("gifwidget", "Could not start the service", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so screen events reach the threads only
        // while the service lives.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which Android passes when it recreates a START_STICKY service, skips the
        // removals and only rescans.
        String action = intent != null ? intent.getAction() : null;
        if ("widgetConfigured".equals(action)) {
            // Dropping a reconfigured widget first makes the rescan below read its new preferences
            // and place it with a matching or new animation.
            removeWidget(intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID));
        } else if (GifWidgetProvider.ACTION_WIDGETS_DELETED.equals(action)) {
            for (int widgetId : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                removeWidget(widgetId);
            }
        }
        // Runs after every start, whatever the action, so a recreated service brings back all
        // configured widgets.
        animateAllWidgets();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public synchronized void onDestroy() {
        // Threads are finished before the maps are cleared; shutdownNow interrupts a decode still
        // in progress and drops queued ones.
        unregisterReceiver(screenReceiver);
        for (Animation animation : animations.values()) {
            animation.thread.finish();
        }
        animations.clear();
        widgetConfigurations.clear();
        decoder.shutdownNow();
        super.onDestroy();
    }

    private int[] getWidgetIds() {
        return AppWidgetManager.getInstance(this)
                .getAppWidgetIds(new ComponentName(this, GifWidgetProvider.class));
    }

    /**
     * A widget whose preferences cannot be read is logged and left unmapped, so a later start
     * tries it again.
     */
    private synchronized void animateAllWidgets() {
        for (int widgetId : getWidgetIds()) {
            if (widgetConfigurations.containsKey(widgetId)) {
                continue;
            }
            WidgetConfiguration configuration;
            try {
                configuration = new WidgetPreferences(this, widgetId).get();
            } catch (PreferenceException e) {
                Log.w("gifwidget", String.format("Skipping widget %d", widgetId), e);
                continue;
            }
            Animation animation = animations.get(configuration);
            if (animation == null) {
                // First widget with this configuration: a new decode, animator and thread are
                // created for it.
                animations.put(configuration, new Animation(configuration, widgetId));
            } else {
                // An equal configuration is already playing, so this widget joins its animator and
                // shares the decoded frames.
                animation.animator.addWidgetId(widgetId);
            }
            widgetConfigurations.put(widgetId, configuration);
        }
    }

    private synchronized void removeWidget(int widgetId) {
        WidgetConfiguration configuration = widgetConfigurations.remove(widgetId);
        if (configuration == null) {
            return;
        }
        Animation animation = animations.get(configuration);
        // When removeWidgetId returns false the thread is finished and the entry dropped, so a
        // later equal configuration decodes afresh.
        if (!animation.animator.removeWidgetId(widgetId)) {
            animation.thread.finish();
            animations.remove(configuration);
        }
    }

    private Future<DecodedAnimation> decode(final WidgetConfiguration configuration) {
        return decoder.submit(() -> GifUtils.decodeAnimation(configuration, this));
    }

    private class Animation {
        private final GifToWidgetAnimator animator;
        private final Future<DecodedAnimation> decoded;
        private final AnimatingThread thread;

        /**
         * The first widget is added before the thread starts, so it gets every frame and error.
         */
        private Animation(WidgetConfiguration configuration, int firstWidgetId) {
            animator = new GifToWidgetAnimator(GifWidgetService.this);
            animator.addWidgetId(firstWidgetId);
            decoded = decode(configuration);
            thread = new AnimatingThread(animator, decoded);
        }
    }

    public class ServiceBinder extends Binder {
        public int[] getWidgetIds() {
            return GifWidgetService.this.getWidgetIds();
        }

        /**
         * Decodes on the service's thread; with useExisting, the decode of an equal configuration
         * that the widgets already play is handed back instead.
         */
        public Future<DecodedAnimation> decodeAnimation(WidgetConfiguration configuration, boolean useExisting) {
            synchronized (GifWidgetService.this) {
                Animation animation = animations.get(configuration);
                if (useExisting && animation != null) {
                    return animation.decoded;
                }
            }
            // Otherwise a new decode is queued on the single decoder thread, behind any already
            // running.
            return decode(configuration);
        }
    }
}
