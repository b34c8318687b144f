/*
 * Shared Robolectric setup for tests of the widget configuration screen. Before each test,
 * setUpHost creates a GifWidgetService and registers its binder, and tearDownHost destroys that
 * service afterwards. A test then calls startActivity, which creates a widget id and opens the
 * configure intent for it. After that, the page, title and settings helpers can read the live
 * activity. Waiting is done by idleUntil: it runs the paused main looper in 20 ms steps, and
 * between checks it sleeps in real time, so work on other threads can move on.
 */
package com.oblevel.gifwidget.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.oblevel.gifwidget.GifWidgetProvider;
import com.oblevel.gifwidget.GifWidgetService;
import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetPreferences;
import com.oblevel.gifwidget.prefs.WidgetQuality;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts WidgetConfigActivity as the home screen does, with the service's binder handed over by
 * the host as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetConfigTestBase {

    protected Application application;
    protected ShadowAppWidgetManager widgets;
    /**
     * Created fresh in setUpHost for every test and destroyed in tearDownHost, so no service state
     * carries over between tests.
     */
    protected ServiceController<GifWidgetService> service;
    protected ActivityController<WidgetConfigActivity> controller;
    protected WidgetConfigActivity activity;
    /**
     * Id of the widget that startActivity creates and puts in the configure intent; it stays 0
     * until startActivity runs.
     */
    protected int widgetId;

    @Before
    public void setUpHost() {
        application = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(application));
        service = Robolectric.buildService(GifWidgetService.class).create();
        // Any bindService the activity makes to GifWidgetService's component receives this binder,
        // from the in-process service created on the line above.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, GifWidgetService.class), service.get().onBind(null));
    }

    @After
    public void tearDownHost() {
        service.destroy();
    }

    protected void startActivity() {
        // Each call adds a new GifWidgetProvider widget to the shadow manager, so calling
        // startActivity twice in one test configures a second widget.
        widgetId = widgets.createWidget(GifWidgetProvider.class, R.layout.widget_image);
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the first idle.
        controller = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        activity = controller.get();
        idle();
    }

    /** A widget that already plays the given file. */
    protected void addConfiguredWidget(File file) {
        int existing = widgets.createWidget(GifWidgetProvider.class, R.layout.widget_image);
        // This writes a LOW-quality configuration for a separate widget id. That widget then
        // counts as already configured, while widgetId stays the one being set up.
        new WidgetPreferences(application, existing).create(new WidgetConfiguration(file, WidgetQuality.LOW));
    }

    public static File copyGif(String name, File target) throws IOException {
        // The name is looked up under /gifs/ on the test classpath. If the resource is missing, in
        // is null and Files.copy rejects it with a NullPointerException.
        try (InputStream in = WidgetConfigTestBase.class.getResourceAsStream("/gifs/" + name)) {
            target.getParentFile().mkdirs();
            // REPLACE_EXISTING lets a test copy the same GIF onto the same target more than once.
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    protected static void idle() {
        // Advances the paused main looper's clock by 20 ms and runs every task due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    public static void idleUntil(BooleanSupplier condition) {
        // Wall-clock deadline of 10 seconds, measured separately from the looper time that idle()
        // advances.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested only after a failed check. A condition that turns true on the
            // last round therefore still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The real-time sleep gives background threads time to deliver results before the
                // next looper step.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    protected WidgetSettingsFragment awaitSettingsPage() {
        // Requiring isResumed as well as the type means the caller never gets a settings page that
        // was added but not yet started.
        idleUntil(() -> page() instanceof WidgetSettingsFragment && page().isResumed());
        return (WidgetSettingsFragment) page();
    }

    protected File settingsFile() {
        // The settings page receives the chosen file as its serializable "file" argument.
        return (File) awaitSettingsPage().getArguments().getSerializable("file");
    }

    protected CharSequence title() {
        return activity.getSupportActionBar().getTitle();
    }
}
