/*
 * Robolectric tests of MainActivity's buttons and dialogs. After each click the test reads the
 * next activity Android would have started, and checkActivities(true) makes intents that no
 * installed activity resolves fail, which is how the error toasts are reached. Dialogs are found
 * through ShadowDialog and their buttons pressed, with the main looper idled so posted work runs.
 */
package com.oblevel.gifwidget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.oblevel.gifwidget.GifWidgetService;
import com.oblevel.gifwidget.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application application;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // setup runs the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        // Null when the click started no activity.
        return shadowOf(application).getNextStartedActivity();
    }

    private void noAppsInstalled() {
        shadowOf(application).checkActivities(true);
    }

    private AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if the newest dialog is not showing.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void opensWithTitleStartsServiceAndShowsBatteryButtonUntilExempt() {
        CollapsingToolbarLayout toolbarLayout = activity.findViewById(R.id.toolbar_layout);
        assertEquals("GifWidget", toolbarLayout.getTitle().toString());
        // Recorded on creation, before any click.
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(GifWidgetService.class.getName(), service.getComponent().getClassName());
        View battery = activity.findViewById(R.id.main_disable_battery_optimizations);
        assertEquals(View.VISIBLE, battery.getVisibility());

        // Marks the app as exempt; pause and resume make the activity check again and hide the
        // button.
        shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("com.oblevel.gifwidget", true);
        controller.pause().resume();
        assertEquals(View.GONE, battery.getVisibility());
    }

    @Test
    public void upgradeDialogOpensTheProStoreEntryAndCloses() {
        click(R.id.main_upgrade);
        // The positive button opens the store entry named in the assertion, with a referrer
        // parameter.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(application).getNextStartedActivity();
        assertEquals("market://details?id=com.oblevel.gifwidgetpro&referrer=utm_source%3Dgifwidget",
                market.getDataString());

        click(R.id.main_upgrade);
        AlertDialog dialog = latestDialog();
        // The negative button only closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void upgradeWithoutStoreShowsToast() {
        // With nothing to resolve the store link, opening it fails and a toast reports it.
        noAppsInstalled();
        click(R.id.main_upgrade);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Market activity not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactOpensMailChooser() {
        // The mail intent arrives wrapped in a chooser.
        Intent chooser = click(R.id.main_contact_mail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The address is percent-encoded in the mailto URI, so the at sign appears as %40.
        assertTrue(mail.getDataString().contains("contact%40mail.example"));
        assertTrue(mail.getDataString().endsWith("?subject=GifWidget"));
    }

    @Test
    public void followOpensSocialLinkOrToastsWithoutApp() {
        // The view intent arrives wrapped in a chooser.
        Intent chooser = click(R.id.twitter);
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://social.example/sample-account", link.getDataString());

        // Without an app to handle the link, the chooser launch fails and the string resource's
        // toast shows.
        noAppsInstalled();
        click(R.id.twitter);
        assertEquals(application.getString(R.string.error_twitter_launch), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensStoreOrToastsWithoutStore() {
        Intent market = click(R.id.main_rate);
        // Rating opens the store entry of this app's own package.
        assertEquals("market://details?id=com.oblevel.gifwidget", market.getDataString());

        noAppsInstalled();
        click(R.id.main_rate);
        assertEquals("Market activity not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attributionsShowContentWithClose() {
        click(R.id.main_attributions);
        AlertDialog dialog = latestDialog();
        TextView close = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Close", close.getText().toString());
        // Only the first 20 characters are compared, enough to identify the content however the
        // rest is laid out.
        assertTrue(shadowOf(dialog.getWindow().getDecorView().getRootView()).innerText()
                .contains(application.getString(R.string.main_attributions_content).substring(0, 20)));
    }

    @Test
    public void batteryButtonOpensOptimizationSettings() {
        Intent settings = click(R.id.main_disable_battery_optimizations);
        // Opens the system list of battery optimization exemptions.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, settings.getAction());
    }
}
