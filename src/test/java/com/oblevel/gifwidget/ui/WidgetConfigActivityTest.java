/*
 * Robolectric tests of WidgetConfigActivity, using the fields and helpers of WidgetConfigTestBase.
 * They walk each route to a GIF: recently used widgets, device file search, the system picker, and
 * an image search whose download is noticed on resume. They then check the settings page, where
 * the preview follows the quality choice and the create button stores the widget and notifies the
 * service. Some tests hold AsyncTask work back to check that results arriving after destruction do
 * nothing.
 */
package com.oblevel.gifwidget.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetPreferences;
import com.oblevel.gifwidget.prefs.WidgetQuality;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class WidgetConfigActivityTest extends WidgetConfigTestBase {

    /** Background work held back until the test runs it, once holdBackgroundWork is called. */
    private final List<Runnable> background = new ArrayList<>();

    private void holdBackgroundWork() {
        // ShadowPausedAsyncTask runs AsyncTasks through this executor, so each task lands in the
        // list until a test runs it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles after every click so posted work and fragment transactions settle.
        idle();
    }

    private boolean upgradeDialogShows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Recognised by its positive button text, since the activity may show other AlertDialogs.
        return dialog instanceof AlertDialog && dialog.isShowing()
                && application.getString(R.string.dialog_upgrade_market_button).equals(
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /** The picker returns the given URI to the activity. */
    private void pick(Uri uri) {
        click(R.id.other_gifs_item);
        // The picker is opened through a chooser wrapping ACTION_GET_CONTENT for GIFs.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/gif", content.getType());
        // Delivers RESULT_OK with the uri as if the user had picked it.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private GridView grid(int id) {
        GridView grid = activity.findViewById(id);
        // Measured and laid out so the GridView creates its child views, which getChildAt needs.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    private void grantStorage(int requestCode) {
        // Granted in the shadow first, then the callback is called directly, because Robolectric
        // records permission requests but answers none.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
    }

    @Test
    public void withoutWidgetIdFinishesElseShowsSourceSelection() {
        // Without a widget id the activity finishes at once.
        assertTrue(Robolectric.buildActivity(WidgetConfigActivity.class).create().get().isFinishing());

        startActivity();
        assertFalse(activity.isFinishing());
        assertTrue(page() instanceof SourceSelectionFragment);
        assertEquals("New GIF widget", title().toString());
        assertFalse(upgradeDialogShows());
        // No configured widgets yet, so the recent list stays hidden and no upgrade is offered.
        assertEquals(View.GONE, activity.findViewById(R.id.recent_gifs_item).getVisibility());
    }

    @Test
    public void freeVersionRefusesASecondNewGifButReusesTheOneInUse() throws Exception {
        File inUse = copyGif("three-frames.gif", new File(application.getFilesDir(), "saved-inuse.gif"));
        addConfiguredWidget(inUse);
        startActivity();
        // With one widget already configured, the upgrade dialog appears on start.
        assertTrue(upgradeDialogShows());
        ShadowDialog.getLatestDialog().dismiss();

        File other = copyGif("big.gif", new File(application.getCacheDir(), "other.gif"));
        pick(Uri.fromFile(other));
        awaitSettingsPage();
        click(R.id.create_widget_button);
        // Creating with a different GIF shows the dialog again, keeps the activity open and leaves
        // no saved copy behind.
        assertTrue(upgradeDialogShows());
        assertFalse(activity.isFinishing());
        assertFalse(new File(application.getFilesDir(), "saved-" + sha1(other) + ".gif").exists());

        activity.onBackPressed();
        // Back returns to source selection, where the GIF in use is listed as recent.
        idleUntil(() -> grid(R.id.recent_gifs_list).getChildCount() == 1);
        grid(R.id.recent_gifs_list).getChildAt(0).performClick();
        // Reusing the file in use points the settings at it directly, without a copy.
        assertEquals(inUse, settingsFile());
        click(R.id.create_widget_button);
        // Reusing that GIF is allowed, so the widget is created.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void recentGifsAppearAnimatedAndOpenSettingsInPlace() throws Exception {
        File inUse = copyGif("three-frames.gif", new File(application.getFilesDir(), "saved-inuse.gif"));
        addConfiguredWidget(inUse);
        startActivity();

        idleUntil(() -> grid(R.id.recent_gifs_list).getChildCount() == 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recent_gifs_item).getVisibility());
        ImageView preview = (ImageView) grid(R.id.recent_gifs_list).getChildAt(0);
        AnimationDrawable animation = (AnimationDrawable) preview.getDrawable();
        // The preview animates all three frames of the test GIF.
        assertEquals(3, animation.getNumberOfFrames());

        preview.performClick();
        assertEquals(inUse, settingsFile());
    }

    @Test
    public void fileSearchListsGifsNewestFirstAndCopiesTheTappedOne() throws Exception {
        startActivity();
        File storage = Environment.getExternalStorageDirectory();
        File older = copyGif("three-frames.gif", new File(storage, "old.gif"));
        // The two GIFs get different modification times so the newest-first order can be checked.
        older.setLastModified(1000000000000L);
        File newer = copyGif("big.gif", new File(storage, "new.GIF"));
        newer.setLastModified(1600000000000L);
        copyGif("big.gif", new File(storage, "sub/clip.gif-c200")).setLastModified(1000000000000L);
        Files.write(new File(storage, ".gif").toPath(), "text".getBytes());
        // A text file and a file named only .gif must not be listed as GIFs.
        Files.write(new File(storage, "note.txt").toPath(), "text".getBytes());

        click(R.id.file_search_item);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(page() instanceof SourceSelectionFragment);
        // Answers with request code 1, the file search's; the image search below uses 2.
        grantStorage(1);
        idleUntil(() -> activity.findViewById(R.id.files_result_grid) != null
                && activity.findViewById(R.id.files_result_grid).getVisibility() == View.VISIBLE);
        assertEquals("GIFs on the device", title().toString());

        GridView files = grid(R.id.files_result_grid);
        // Three results, with the upper-case new.GIF first as the newest.
        assertEquals(3, files.getAdapter().getCount());
        assertEquals(newer, files.getAdapter().getItem(0));
        files.getChildAt(1).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Tapping the older file copies it to _temporary.gif in the files directory, behind a
        // progress dialog.
        File copy = settingsFile();
        assertEquals(new File(application.getFilesDir(), "_temporary.gif"), copy);
        assertArrayEquals(Files.readAllBytes(older.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void fileSearchShowsEmptyViewWithoutGifs() {
        // Granted before start, so the search runs without asking and finds an empty storage.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        startActivity();
        click(R.id.file_search_item);
        idleUntil(() -> activity.findViewById(R.id.no_results) != null
                && activity.findViewById(R.id.no_results).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.files_result_grid).getVisibility());
    }

    @Test
    public void leavingFileSearchDropsResultsStillQueued() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        copyGif("three-frames.gif", new File(Environment.getExternalStorageDirectory(), "a.gif"));
        startActivity();
        holdBackgroundWork();
        click(R.id.file_search_item);
        // Runs only the first queued task, the scan; its result delivery is left on the main
        // looper for after destruction.
        background.remove(0).run();
        controller.pause().stop().destroy();
        // The scan's results are still queued for the destroyed page; delivering them must not crash.
        idle();
    }

    @Test
    public void pickedUriIsCopiedAndOpensSettings() throws Exception {
        startActivity();
        // A URI to a file that does not exist makes the copy fail with a toast and stay on source
        // selection.
        pick(Uri.fromFile(new File(application.getCacheDir(), "gone.gif")));
        String error = application.getString(R.string.widget_config_download_error);
        idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page() instanceof SourceSelectionFragment);

        File picked = copyGif("three-frames.gif", new File(application.getCacheDir(), "picked.gif"));
        pick(Uri.fromFile(picked));
        // A readable pick is copied byte for byte into the file the settings page uses.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(settingsFile().toPath()));
    }

    @Test
    public void imageSearchOpensBrowserThenUsesOneNewDownloadOrOpensFileSearchForSeveral() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Present before the search starts, so it must not count as a new download.
        copyGif("big.gif", new File(downloads, "before.gif"));
        startActivity();
        click(R.id.image_search_item);
        // Granting the image search's request opens the browser and a help toast.
        grantStorage(2);
        Intent browser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("tbm=isch"));
        assertEquals(application.getString(R.string.image_search_help), ShadowToast.getTextOfLatestToast());

        File downloaded = copyGif("three-frames.gif", new File(downloads, "new.gif"));
        // On resume the activity checks downloads; exactly one new GIF is copied straight into the
        // settings.
        controller.pause().resume();
        assertArrayEquals(Files.readAllBytes(downloaded.toPath()), Files.readAllBytes(settingsFile().toPath()));

        activity.onBackPressed();
        idle();
        click(R.id.image_search_item);
        copyGif("three-frames.gif", new File(downloads, "second.gif"));
        copyGif("big.gif", new File(downloads, "third.gif"));
        // Two new GIFs at once, so the activity opens file search to let the user choose.
        controller.pause().resume();
        idle();
        assertTrue(page() instanceof FileSearchFragment);
    }

    @Test
    public void imageSearchWithoutBrowserShowsError() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // No browser resolves, so launching the image search fails with its error toast.
        shadowOf(application).checkActivities(true);
        startActivity();
        click(R.id.image_search_item);
        assertEquals(application.getString(R.string.error_image_search_launch), ShadowToast.getTextOfLatestToast());
    }

    private int previewWidth() {
        ImageView preview = activity.findViewById(R.id.preview_image_view);
        if (!(preview.getDrawable() instanceof AnimationDrawable)) {
            // Stays -1 until the preview holds an animation, so idleUntil keeps polling through
            // the loading state.
            return -1;
        }
        return ((BitmapDrawable) ((AnimationDrawable) preview.getDrawable()).getFrame(0)).getBitmap().getWidth();
    }

    @Test
    public void settingsPreviewFollowsQualityAndCreateStoresTheWidget() throws Exception {
        startActivity();
        File picked = copyGif("big.gif", new File(application.getCacheDir(), "picked.gif"));
        pick(Uri.fromFile(picked));
        awaitSettingsPage();
        assertEquals("Widget settings", title().toString());
        // The default quality decodes this GIF's preview at 64 pixels wide; source quality gives
        // 256.
        idleUntil(() -> previewWidth() == 64);
        click(R.id.quality_radio_src);
        idleUntil(() -> previewWidth() == 256);
        // Choosing source quality unchecks the low radio button.
        assertFalse(((RadioButton) activity.findViewById(R.id.quality_radio_lo)).isChecked());

        click(R.id.create_widget_button);
        // The stored copy is named by the SHA-1 of its bytes.
        File saved = new File(application.getFilesDir(), "saved-" + sha1(picked) + ".gif");
        assertTrue(saved.isFile());
        WidgetConfiguration stored = new WidgetPreferences(application, widgetId).get();
        assertEquals(saved, stored.path);
        assertEquals(WidgetQuality.SOURCE, stored.quality);
        Intent start = shadowOf(application).getNextStartedService();
        // Skips other recorded starts until the widgetConfigured one, which must carry this
        // widget's id.
        while (!"widgetConfigured".equals(start.getAction())) {
            start = shadowOf(application).getNextStartedService();
        }
        assertEquals(widgetId, start.getIntExtra("widgetId", -1));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent returns the widget id, as a widget configuration activity must.
        assertEquals(widgetId, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void leavingSettingsCancelsTheNewestDecode() throws Exception {
        startActivity();
        pick(Uri.fromFile(copyGif("big.gif", new File(application.getCacheDir(), "picked.gif"))));
        awaitSettingsPage();
        idleUntil(() -> previewWidth() == 64);
        holdBackgroundWork();
        click(R.id.quality_radio_me);
        click(R.id.quality_radio_hi);
        // Two quality changes queue two decodes; only the first, medium, runs and gives a 128
        // pixel preview.
        background.remove(0).run();
        idle();
        assertEquals(128, previewWidth());
        controller.pause().stop().destroy();
        // The newest decode was cancelled, so running it now touches no destroyed page.
        background.remove(0).run();
        idle();
    }

    @Test
    public void undecodableFileShowsErrorPreview() throws Exception {
        startActivity();
        File broken = new File(application.getCacheDir(), "broken.gif");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a gif".getBytes());
        }
        pick(Uri.fromFile(broken));
        awaitSettingsPage();
        ImageView preview = activity.findViewById(R.id.preview_image_view);
        // A failed decode shows the error drawable in the preview.
        idleUntil(() -> shadowOf(preview.getDrawable()).getCreatedFromResId() == R.drawable.gifwidget_error_512);
    }

    private static String sha1(File file) throws Exception {
        // Lower-case hex with two digits per byte, 40 in all, matching the saved-file names.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
