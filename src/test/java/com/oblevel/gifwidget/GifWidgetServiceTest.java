/*
 * Robolectric tests that drive GifWidgetService through the intents Android would deliver. Widgets
 * are created on the shadow AppWidgetManager, their preferences are written, and every recorded
 * service start is replayed into one ServiceController. Assertions read the image each widget's
 * remote view shows and count live threads with AnimatingThread on their stack, which shows how
 * animations are shared and ended. Decoding and frame pushes happen on background threads, so
 * checks poll with idleUntil.
 */
package com.oblevel.gifwidget;

import static com.oblevel.gifwidget.ui.WidgetConfigTestBase.copyGif;
import static com.oblevel.gifwidget.ui.WidgetConfigTestBase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.oblevel.gifwidget.prefs.PreferenceException;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetPreferences;
import com.oblevel.gifwidget.prefs.WidgetQuality;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GifWidgetServiceTest {

    private Application application;
    private ShadowAppWidgetManager widgets;
    private ServiceController<GifWidgetService> service;
    private File gif;

    @Before
    public void setUp() throws IOException {
        application = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(application));
        gif = copyGif("three-frames.gif", new File(application.getFilesDir(), "saved-test.gif"));
        // Created but not started; starts arrive only through deliverServiceStarts or explicit
        // startCommand calls.
        service = Robolectric.buildService(GifWidgetService.class).create();
    }

    @After
    public void tearDown() {
        // Destroying finishes every animating thread, so no thread leaks into the next test's
        // count.
        service.destroy();
    }

    /** The home screen adds a widget; its provider's update starts the service. */
    private int addWidget(File file, WidgetQuality quality) {
        int widgetId = widgets.createWidget(GifWidgetProvider.class, R.layout.widget_image);
        // Written before the recorded starts are delivered, so the service finds this
        // configuration when it scans.
        new WidgetPreferences(application, widgetId).create(new WidgetConfiguration(file, quality));
        deliverServiceStarts();
        return widgetId;
    }

    /** Android hands each recorded start of the service to it. */
    private void deliverServiceStarts() {
        Intent intent;
        // Loops because one action may record several starts; each is handed over in the order
        // recorded.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    private Drawable imageOf(int widgetId) {
        return ((ImageView) widgets.getViewFor(widgetId)).getDrawable();
    }

    private boolean showsResource(int widgetId, int drawableId) {
        Drawable drawable = imageOf(widgetId);
        // A null drawable means nothing has been drawn into the widget yet.
        return drawable != null && shadowOf(drawable).getCreatedFromResId() == drawableId;
    }

    private Bitmap frameOf(int widgetId) {
        Drawable drawable = imageOf(widgetId);
        // Excludes the loading image, so a non-null result is always a decoded frame.
        return drawable instanceof BitmapDrawable && !showsResource(widgetId, R.drawable.gifwidget_loading_512)
                ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static List<Thread> animatingThreads() {
        List<Thread> result = new ArrayList<>();
        // Matched by the class on each thread's stack, because the service's threads are private
        // to it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement element : thread.getStackTrace()) {
                if (element.getClassName().startsWith("com.oblevel.gifwidget.anim.AnimatingThread")) {
                    result.add(thread);
                    break;
                }
            }
        }
        return result;
    }

    private void awaitNewFrame(int widgetId) {
        Bitmap first = frameOf(widgetId);
        // Compares by reference: a different Bitmap object means the animator pushed another
        // frame.
        idleUntil(() -> frameOf(widgetId) != null && frameOf(widgetId) != first);
    }

    @Test
    public void configuredWidgetShowsLoadingThenLoopsFramesSharedByEqualConfigurations() throws Exception {
        // A named pipe holds the decode back until the GIF is written into it.
        File pipe = new File(application.getFilesDir(), "saved-pipe.gif");
        // Needs a mkfifo command on the host; exit code 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        int first = addWidget(pipe, WidgetQuality.LOW);
        assertTrue(showsResource(first, R.drawable.gifwidget_loading_512));
        Files.write(pipe.toPath(), Files.readAllBytes(gif.toPath()));
        idleUntil(() -> frameOf(first) != null);
        // Four new frames from a three-frame GIF show that playback wraps around to the start.
        for (int i = 0; i < 4; i++) {
            awaitNewFrame(first);
        }

        // Same pipe and quality make an equal configuration, so this widget joins the first
        // animator; a fresh decode would block on the drained pipe.
        int second = addWidget(pipe, WidgetQuality.LOW);
        idleUntil(() -> frameOf(second) != null);
        assertEquals(1, animatingThreads().size());

        // A different file makes a second configuration and so a second thread.
        int other = addWidget(gif, WidgetQuality.LOW);
        idleUntil(() -> frameOf(other) != null);
        assertEquals(2, animatingThreads().size());
    }

    @Test
    public void undecodableFileShowsErrorImage() throws IOException {
        File broken = new File(application.getFilesDir(), "saved-broken.gif");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a gif".getBytes());
        }
        int widgetId = addWidget(broken, WidgetQuality.LOW);
        idleUntil(() -> showsResource(widgetId, R.drawable.gifwidget_error_512));
    }

    @Test
    public void anyStartBringsBackConfiguredWidgetsAndSkipsUnreadableOnes() {
        int widgetId = addWidget(gif, WidgetQuality.LOW);
        // Created with no preferences, so reading them fails and the service must skip this
        // widget.
        int unconfigured = widgets.createWidget(GifWidgetProvider.class, R.layout.widget_image);
        service.destroy();
        assertTrue(animatingThreads().isEmpty());

        service = Robolectric.buildService(GifWidgetService.class).create();
        // An action the service does not handle still triggers the full rescan.
        service.withIntent(new Intent(application, GifWidgetService.class).setAction("widgetClicked"))
                .startCommand(0, 0);
        idleUntil(() -> frameOf(widgetId) != null);
        assertEquals(1, animatingThreads().size());
        assertNull(frameOf(unconfigured));
    }

    @Test
    public void deletingTheLastWidgetOfAConfigurationEndsItsThreadAndRemovesPreferences() {
        int first = addWidget(gif, WidgetQuality.LOW);
        int second = addWidget(gif, WidgetQuality.LOW);
        idleUntil(() -> frameOf(second) != null);

        deleteWidget(first);
        // The shared thread keeps pushing frames to the second widget after the first is gone.
        awaitNewFrame(second);
        assertEquals(1, animatingThreads().size());

        deleteWidget(second);
        // The last widget of the configuration is gone, so its thread has ended.
        assertTrue(animatingThreads().isEmpty());
        try {
            new WidgetPreferences(application, second).get();
            throw new AssertionError("preferences were kept");
        } catch (PreferenceException expected) {
        }
    }

    private void deleteWidget(int widgetId) {
        // AppWidgetProvider routes this broadcast to onDeleted with a one-element id array.
        new GifWidgetProvider().onReceive(application, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        deliverServiceStarts();
    }

    @Test
    public void reconfiguredWidgetMovesToItsNewConfiguration() {
        int widgetId = addWidget(gif, WidgetQuality.LOW);
        idleUntil(() -> frameOf(widgetId) != null);
        // Same file at a new quality gives an unequal configuration; the widgetConfigured start
        // drops the old mapping, and the old animation, now without widgets, ends.
        new WidgetPreferences(application, widgetId).create(new WidgetConfiguration(gif, WidgetQuality.HIGH));
        service.withIntent(new Intent(application, GifWidgetService.class)
                .setAction("widgetConfigured").putExtra("widgetId", widgetId)).startCommand(0, 0);
        idleUntil(() -> frameOf(widgetId) != null);
        assertEquals(1, animatingThreads().size());
    }

    @Test
    public void screenOffPausesAndScreenOnResumes() {
        int widgetId = addWidget(gif, WidgetQuality.LOW);
        idleUntil(() -> frameOf(widgetId) != null);

        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The receiver runs on the main looper, so it is idled before the threads are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A paused thread waits, so WAITING shows that the pause took hold.
        idleUntil(() -> animatingThreads().get(0).getState() == Thread.State.WAITING);
        Bitmap paused = frameOf(widgetId);
        try {
            // Sleeps long enough for a running animation to change frames; the same Bitmap object
            // afterwards means none was drawn.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertTrue(paused == frameOf(widgetId));

        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        awaitNewFrame(widgetId);
    }

    @Test
    public void legacySettingsAreMigratedOnFirstReadAndPlay() throws Exception {
        File legacyGif = copyGif("three-frames.gif", new File(application.getCacheDir(), "legacy.gif"));
        int widgetId = widgets.createWidget(GifWidgetProvider.class, R.layout.widget_image);
        // Legacy layout: a per-widget file holds only the index of a shared numbered file with the
        // image URI and a numeric quality level.
        application.getSharedPreferences("widgetSettings_" + widgetId, 0).edit()
                .putInt("selectedGif", 2).commit();
        application.getSharedPreferences("gifWidgetPreferences_2", 0).edit()
                .putString("imageSource", Uri.fromFile(legacyGif).toString())
                .putInt("qualityLevel", 8).commit();

        // createWidget already recorded the provider's start; delivering it makes the service read
        // and migrate these settings.
        deliverServiceStarts();
        idleUntil(() -> frameOf(widgetId) != null);

        WidgetConfiguration migrated = new WidgetPreferences(application, widgetId).get();
        // Legacy level 8 maps to HIGH.
        assertEquals(WidgetQuality.HIGH, migrated.quality);
        // 40 hex digits is the length of a SHA-1 digest, so the migrated GIF is copied into the
        // files directory under a content-based name.
        assertTrue(migrated.path.getName().matches("saved-[0-9a-f]{40}\\.gif"));
        assertEquals(application.getFilesDir(), migrated.path.getParentFile());
        assertTrue(migrated.path.isFile());
        // The legacy pointer is removed so the widget is not migrated a second time.
        assertFalse(application.getSharedPreferences("widgetSettings_" + widgetId, 0).contains("selectedGif"));
    }
}
