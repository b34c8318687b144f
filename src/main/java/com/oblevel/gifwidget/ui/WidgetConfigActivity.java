/*
 * Configures one home-screen widget: the widget id comes from the launching intent, and without
 * one the activity closes at once. A one-shot service binding collects the gif files that other
 * widgets already use. Source selection then leads to a gif that is either already under the app's
 * files directory or is copied by a background SaveGifTask into one temporary file. Each path sets
 * selectedFile, selectedFileId and isFileTemporary before configureNewWidget opens the settings
 * screen, and onAcceptSettings reads that state back. createWidget then moves a temporary file to
 * its hashed permanent name, stores the preferences, starts the service and returns RESULT_OK.
 */
package com.oblevel.gifwidget.ui;

import android.Manifest.permission;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.oblevel.gifwidget.GifWidgetService;
import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.prefs.PreferenceException;
import com.oblevel.gifwidget.prefs.PrefsFileUtils;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetPreferences;
import com.oblevel.gifwidget.prefs.WidgetQuality;
import com.oblevel.gifwidget.ui.giphy.GiphyBrowseFragment;
import com.oblevel.gifwidget.ui.giphy.GiphySelectionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Configuration UI for the widget.
 */
public class WidgetConfigActivity extends AppCompatActivity implements SourceSelectionFragment.GifSourceSelectionListener, FileSearchFragment.FileSelectionListener, GiphySelectionListener, WidgetSettingsFragment.WidgetSettingsFragmentListener {

    /**
     * Every SaveGifTask writes into this single name under the files directory, so a new download
     * overwrites the previous unconfirmed one until createWidget renames it to its permanent name.
     */
    private static final String TEMPORARY_FILE_NAME = "_temporary.gif";

    /**
     * Request codes let onRequestPermissionsResult know which launch to retry once storage access
     * is granted.
     */
    private static final int PERMISSION_REQUEST_FILE_SEARCH = 1;
    private static final int PERMISSION_REQUEST_IMAGE_SEARCH = 2;

    private static final String IMAGE_SEARCH_URL = "https://www.google.com/imghp?as_st=y&tbm=isch&safe=active&tbs=itp:animated,ic:trans";

    /**
     * Matched in onActivityResult to recognise the result of the system gif picker.
     */
    private static final int REQUEST_PICK_GIF = 1;
    private Toolbar toolbar;

    /**
     * The gif file that is currently selected.
     */
    private File selectedFile;
    /**
     * The ID of the selected file, if it is a newly downloaded file.
     */
    private String selectedFileId;
    /**
     * Whether or not the currently selected file is a temporary download.
     */
    private boolean isFileTemporary;

    /**
     * Read from the launching intent's extras; it stays INVALID_APPWIDGET_ID when absent, and
     * onCreate then finishes.
     */
    private int widgetId;

    /**
     * Paths used by existing widgets, filled by loadExistingWidgets once the service binding
     * connects; it is null until then, and checkProRequirement and createWidget read it.
     */
    private Set<File> gifFilesInUse;
    /**
     * The most recently started save, kept so onDestroy can cancel it.
     */
    private SaveGifTask<?> currentSaveTask;

    /**
     * Set right after the image search is launched, so a resume that happens before the browser
     * covers this activity skips the downloads check; onPause clears it, so the resume after the
     * user returns does run the check.
     */
    private boolean ignoreResume;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Log.d("gifwidget", "WidgetConfigActivity.onCreate()");
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            Bundle extras = startingIntent.getExtras();
            if (extras != null) {
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
        }

        // Without a valid id there is nothing to configure, so no service is bound and no layout
        // is set.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // A saved state means the activity is being recreated, and the upgrade check is then
        // skipped so the dialog does not reappear after rotation.
        final boolean reconnect = savedState != null;
        connectService(reconnect);
        setContentView(R.layout.activity_widget_config);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // Keeps the up arrow and the title in step with whichever fragment back stack is deepest.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        updateActionBar();
                    }
                });

        // On recreation the fragment manager restores the fragments itself, so the root screen is
        // added only on first creation.
        if (savedState == null) {
            SourceSelectionFragment nextFragment = new SourceSelectionFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, nextFragment).commit();
        }

        // Sends the user to the system battery optimisation list; onResume hides this button once
        // the exemption is in place.
        findViewById(R.id.widget_config_disable_battery_optimizations).setOnClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Before API level M there are no battery optimisations, so the button is treated as not
        // needed and hidden.
        boolean optimizationsIgnored = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || powerManager.isIgnoringBatteryOptimizations("com.oblevel.gifwidget");
        findViewById(R.id.widget_config_disable_battery_optimizations).setVisibility(optimizationsIgnored ? View.GONE : View.VISIBLE);
    }

    private void connectService(final boolean reconnect) {
        Intent bindIntent = new Intent(this, GifWidgetService.class);
        // The connection is single use: it reads the widget ids, then unbinds itself in the same
        // callback.
        bindService(bindIntent, new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                /* no-op */
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                GifWidgetService.ServiceBinder binder = (GifWidgetService.ServiceBinder) service;
                loadExistingWidgets(binder);
                unbindService(this);
                // Shows the upgrade dialog on first creation when another widget already uses a
                // gif.
                if(!reconnect) {
                    checkProRequirement();
                }
            }
        }, BIND_AUTO_CREATE);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Cancelling routes the task to onCancelled, which releases its wake lock and dismisses
        // its dialog.
        if (currentSaveTask != null) {
            currentSaveTask.cancel(true);
            currentSaveTask = null;
        }

        gifFilesInUse = null;
        toolbar = null;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (!ignoreResume) {
            checkForImageSearchResult();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ignoreResume = false;
    }

    /**
     * Searches for the innermost visible fragment manager with back stack entries; up navigation
     * is enabled only when one exists. The title comes from the top entry's breadcrumb text, else
     * its breadcrumb resource, else the activity's default title.
     */
    public void updateActionBar() {
        FragmentManager fragmentManager = findFragmentManagerWithBackStack(getSupportFragmentManager());
        boolean hasMultiPageBackstack = fragmentManager != null;

        getSupportActionBar().setDisplayHomeAsUpEnabled(hasMultiPageBackstack);

        CharSequence newTitle = null;
        if (hasMultiPageBackstack) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(
                    fragmentManager.getBackStackEntryCount() - 1);
            // For the breadcrumb workflow to work, in case the caller sets the crumb by id.
            if (entry.getBreadCrumbTitle() != null) {
                newTitle = entry.getBreadCrumbTitle();
            } else if (entry.getBreadCrumbTitleRes() != 0) {
                newTitle = getResources().getString(entry.getBreadCrumbTitleRes());
            }
        }

        if (newTitle == null) {
            newTitle = getResources().getString(R.string.title_activity_widget_config);
        }

        getSupportActionBar().setTitle(newTitle);
    }

    @Override
    public boolean onSupportNavigateUp() {
        popNestedFragment();
        // The pop has already happened in popNestedFragment, so no further up handling is
        // requested.
        return false; // Just pop the fragment
    }

    @Override
    public void onBackPressed() {
        // Nested back stacks are popped first; only when nothing could be popped does the default
        // back action run and leave the activity.
        if (!popNestedFragment()) {
            super.onBackPressed();
        }
    }

    private boolean popNestedFragment() {
        FragmentManager fragmentManager = findFragmentManagerWithBackStack(getSupportFragmentManager());
        // With no back stack anywhere the root manager is used, whose popBackStackImmediate then
        // returns false.
        if(fragmentManager == null)
            fragmentManager = getSupportFragmentManager();
        return fragmentManager.popBackStackImmediate();
    }

    /**
     * Depth-first over visible fragments, descending into child managers before the base, so the
     * deepest manager with entries wins; returns null when neither it nor any child has entries.
     */
    private FragmentManager findFragmentManagerWithBackStack(FragmentManager baseFragmentManager) {
        List<Fragment> fragmentsList = baseFragmentManager.getFragments();
        if (fragmentsList != null) {
            for (Fragment fragment : fragmentsList) {
                if (fragment != null && fragment.isVisible()) {
                    FragmentManager foundFragmentManager = findFragmentManagerWithBackStack(
                            fragment.getChildFragmentManager());
                    if (foundFragmentManager != null) {
                        return foundFragmentManager;
                    }
                }
            }
        }

        return baseFragmentManager.getBackStackEntryCount() > 0 ? baseFragmentManager : null;
    }
    
    /**
     * Returns false and shows the upgrade dialog when any gif is already in use; with an empty set
     * it returns true. Example: with {a.gif} in use, createWidget lets a widget reuse a.gif but
     * stops at the dialog for b.gif.
     */
    private boolean checkProRequirement() {
        if (gifFilesInUse.size() >= 1) {
            UpgradeDialog.show(this);
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only picker results with a data uri are used; cancelled picks and other request codes
        // fall through.
        if (requestCode == REQUEST_PICK_GIF && resultCode == RESULT_OK) {
            Uri uri = intent.getData();

            if (uri != null)
                useGifFromUri(uri);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Downloads the remote gif with OkHttp on the task's background thread. Errors are returned
     * rather than thrown so onPostExecute can show the download error toast. A non-successful
     * status closes the response and reports an IOException.
     */
    private void useGifFromRemoteUri(final Uri source) {
        SaveGifTask<Uri> task = new SaveGifTask<Uri>(this) {
            @Override
            protected Throwable doInBackground(Uri... params) {
                Request request = new Request.Builder().get().url(source.toString()).build();
                OkHttpClient client = new OkHttpClient().newBuilder().build();
                Call call = client.newCall(request);
                Response response;
                try {
                    response = call.execute();
                } catch (IOException e) {
                    return e;
                }

                if(!response.isSuccessful()) {
                    response.close();
                    return new IOException("Failed to download");
                }

                // The body stream is streamed into the temporary file and hashed; the resulting id
                // later names the permanent file, and the stream is closed in finally whatever the
                // outcome.
                InputStream in = response.body().byteStream();
                try {
                    fileId = PrefsFileUtils.saveAndHash(in, to);
                } catch (IOException e) {
                    return e;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nop
                    }
                }

                return null;
            }
        };
        currentSaveTask = task;
        task.execute(source);
    }

    /**
     * Content uris are resolved through this activity as context and copied into the temporary
     * file in the background.
     */
    private void useGifFromUri(Uri uri) {
        Log.d("gifwidget", String.format("Using gif from %s", uri));
        SaveGifTask<Uri> task = new SaveGifTask<Uri>(this) {
            @Override
            protected Throwable doInBackground(Uri... params) {
                try {
                    fileId = PrefsFileUtils.saveAndHash(
                            WidgetConfigActivity.this, params[0], to);
                } catch (Exception e) {
                    return e;
                }

                return null;
            }
        };
        currentSaveTask = task;
        task.execute(uri);
    }

    private void useGifFromFile(final File path) {
        // A file already under the files directory is used in place: it is not temporary and has
        // no id, so createWidget keeps its path as it is.
        if (isSavedAlready(path)) {
            selectedFile = path;
            isFileTemporary = false;
            selectedFileId = null;
            configureNewWidget();
        } else {
            // Any other file is copied into the temporary file so the widget does not depend on
            // the original location.
            SaveGifTask<File> task = new SaveGifTask<File>(this) {
                @Override
                protected Throwable doInBackground(File... params) {
                    try {
                        fileId = PrefsFileUtils.saveAndHash(new FileInputStream(params[0]), to);
                    } catch (Exception e) {
                        return e;
                    }

                    return null;
                }
            };
            currentSaveTask = task;
            task.execute(path);
        }
    }

    private void createWidget(File file, boolean isTemporaryFile, String fileId, WidgetQuality quality) {
        // A temporary file gets its permanent name from the content id; a file that is already
        // stored keeps its own path.
        File targetFile = isTemporaryFile ? getPermanentFile(fileId) : file;
        // Reusing a file that is already in use needs no upgrade. The check runs before the
        // rename, so nothing is moved when the user is stopped.
        if (!gifFilesInUse.contains(targetFile) && !checkProRequirement()) {
            return;
        }

        if (isTemporaryFile) {
            try {
                // If the rename fails, the widget stays unconfigured and the user sees a failure
                // toast.
                makeFilePermanent(file, targetFile);
            } catch (IOException e) {
                Log.w("gifwidget", e);
                Toast.makeText(this, R.string.config_create_widget_fail, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        WidgetPreferences prefs = new WidgetPreferences(getApplicationContext(), widgetId);
        prefs.create(new WidgetConfiguration(targetFile, quality));

        // Tells the service that this widget id now has a configuration to display.
        Intent startIntent = new Intent(this, GifWidgetService.class);
        startIntent.setAction("widgetConfigured");
        startIntent.putExtra("widgetId", widgetId);

        GifWidgetService.tryStartService(this, startIntent);

        // The host expects RESULT_OK with the widget id; otherwise it drops the new widget.
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * Both paths are made canonical so symlinks and ".." segments cannot mislead the check, then
     * the file's parents are walked upwards. Example: files/x/a.gif gives files/x, then files,
     * which matches. An IOException answers false, which makes the caller copy the file.
     */
    private boolean isSavedAlready(final File path) {
        File canonicalPath;
        File canonicalFilesDir;
        try {
            canonicalPath = path.getCanonicalFile();
            canonicalFilesDir = getFilesDir().getCanonicalFile();
        } catch (IOException e) {
            return false;
        }

        while (canonicalPath != null) {
            if (canonicalFilesDir.equals(canonicalPath)) {
                return true;
            }

            canonicalPath = canonicalPath.getParentFile();
        }

        return false;
    }

    private void makeFilePermanent(final File source, final File target) throws IOException {
        Log.d("gifwidget", String.format("Renaming the temporary file to %s", target));
        // An existing file with the same name is removed first so renameTo does not fail on an
        // occupied target.
        if (target.exists()) {
            Log.d("gifwidget", "The permanent file already exists.");
            target.delete();
        }

        if (!source.renameTo(target)) {
            throw new IOException("Failed to rename file");
        }
    }

    /**
     * The name comes from the template in PrefsFileUtils with the content id filled in, inside the
     * files directory.
     */
    private File getPermanentFile(final String fileId) {
        String filename = String.format(PrefsFileUtils.PERMANENT_FILE_NAME_TEMPLATE, fileId);
        return new File(getFilesDir(), filename);
    }

    /**
     * Collects the configured path of every widget id the service reports. Ids whose preferences
     * fail to load are logged and skipped, and widgets sharing a file collapse into one set entry.
     */
    private void loadExistingWidgets(GifWidgetService.ServiceBinder binder) {
        int[] widgetIds = binder.getWidgetIds();
        Set<File> filesInUse = new HashSet<>();
        for (int id : widgetIds) {
            WidgetPreferences widgetPrefs = new WidgetPreferences(this, id);
            WidgetConfiguration config;
            try {
                config = widgetPrefs.get();
            } catch (PreferenceException e) {
                Log.w("gifwidget", String.format("Failed to load prefs for recent widget %d", id), e);
                continue;
            }

            filesInUse.add(config.path);
        }

        gifFilesInUse = filesInUse;
    }

    /**
     * Called by the settings fragment; it relies on the selection state set before
     * configureNewWidget ran.
     */
    @Override
    public void onAcceptSettings(WidgetQuality quality) {
        createWidget(selectedFile, isFileTemporary, selectedFileId, quality);
    }

    /**
     * Pushed onto the back stack with a breadcrumb, so up or back returns to the previous screen
     * and updateActionBar can show the title.
     */
    private void configureNewWidget() {
        WidgetSettingsFragment nextFragment = WidgetSettingsFragment.newInstance(selectedFile);
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content, nextFragment)
                .setBreadCrumbTitle(R.string.breadcrumb_widget_config)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void sourceSelected(GifSource source) {
        switch (source) {
            case FILE:
                launchFileSearch();
                break;

            case GIPHY:
                launchGiphySearch();
                break;

            case PICKER:
                launchPicker();
                break;

            case IMAGE_SEARCH:
                launchImageSearch();
                break;

            // Guards against a GifSource value that has no launch method.
            default:
                throw new IllegalArgumentException(String.format("Source %s is unknown", source));
        }
    }

    private void launchGiphySearch() {
        GiphyBrowseFragment nextFragment = new GiphyBrowseFragment();
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content, nextFragment)
                .setBreadCrumbTitle(R.string.breadcrumb_giphy_browse)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private void launchFileSearch() {
        // If the permission is missing, a request is started and the method returns; a grant calls
        // this method again from onRequestPermissionsResult.
        if (!checkAndRequestPermission(
                permission.READ_EXTERNAL_STORAGE,
                PERMISSION_REQUEST_FILE_SEARCH)) {
            return;
        }

        FileSearchFragment nextFragment = new FileSearchFragment();
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
        // state has been saved, because this also runs from permission and resume callbacks.
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .setBreadCrumbTitle(R.string.breadcrumb_files_browse)
                .replace(R.id.content, nextFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();
    }

    private void launchPicker() {
        // Uses the system chooser with a gif mime type; the result comes back through
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/gif");
        startActivityForResult(Intent.createChooser(intent, "Pick a gif"), REQUEST_PICK_GIF);
    }

    /**
     * Needs storage read access because the Downloads directory is listed before and after the
     * browser visit.
     */
    private void launchImageSearch() {
        if (!checkAndRequestPermission(
                permission.READ_EXTERNAL_STORAGE,
                PERMISSION_REQUEST_IMAGE_SEARCH)) {
            return;
        }

        Intent imageSearchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(IMAGE_SEARCH_URL));
        try {
            startActivity(imageSearchIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("gifwidget", "Failed to launch image search", e);
            Toast.makeText(this, R.string.error_image_search_launch, Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, R.string.image_search_help, Toast.LENGTH_LONG).show();
        // Try to snapshot before user changes the state of the filesystem under us.
        ((GifWidgetApplication) getApplication()).setDownloadsSnapshot(getDownloadsSnapshot());

        ignoreResume = true;
    }

    private void checkForImageSearchResult() {
        Log.d("gifwidget", "Checking image search result");
        GifWidgetApplication application = (GifWidgetApplication) getApplication();
        // The snapshot is taken and cleared together, so the comparison happens at most once per
        // search. It is also skipped unless the root screen is showing.
        Set<File> originalDownloads = application.getAndClearDownloadsSnapshot();
        if (originalDownloads == null ||
                getSupportFragmentManager().getBackStackEntryCount() != 0) {
            return;
        }

        // Only gifs that were absent from the snapshot remain. Exactly one new gif is selected
        // directly; two or more open the file browser so the user can choose.
        Set<File> newDownloads = getDownloadsSnapshot();
        newDownloads.removeAll(originalDownloads);
        if (newDownloads.isEmpty())
            return;

        if (newDownloads.size() == 1) {
            final File newFile = newDownloads.iterator().next();
            fileSelected(newFile);
        } else {
            launchFileSearch();
        }
    }

    private Set<File> getDownloadsSnapshot() {
        File downloadsDirectory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Only entries accepted by GifFilenameFilter are listed; a null listing, such as for a
        // missing directory, gives an empty set.
        File[] files = downloadsDirectory.listFiles(new GifFilenameFilter());
        return files != null ? new HashSet<>(Arrays.asList(files))
                : Collections.<File>emptySet();
    }

    /**
     * Returns true at once when the permission is already held; otherwise it starts the
     * asynchronous request and returns false.
     */
    private boolean checkAndRequestPermission(String perm, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, perm) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        ActivityCompat.requestPermissions(this, new String[]{perm}, requestCode);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is requested, so only the first result is checked; a denial does
        // nothing further.
        switch (requestCode) {
            case PERMISSION_REQUEST_FILE_SEARCH:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchFileSearch();
                }
                break;

            case PERMISSION_REQUEST_IMAGE_SEARCH:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchImageSearch();
                }
                break;
        }
    }

    /**
     * Re-selecting an existing widget's gif goes through useGifFromFile, which uses it in place
     * when it lies under the files directory.
     */
    @Override
    public void existingGifSelected(WidgetConfiguration config) {
        useGifFromFile(config.path);
    }

    @Override
    public void fileSelected(File file) {
        useGifFromFile(file);
    }

    @Override
    public void giphyGifSelected(Uri uri) {
        useGifFromRemoteUri(uri);
    }

    /**
     * Base for the three save paths: a subclass's doInBackground writes to the temporary file,
     * sets fileId and returns null on success or the Throwable on failure. Around it, a
     * cancellable progress dialog and a partial wake lock are held. Success stores the file as the
     * temporary selection and opens the settings screen.
     */
    private abstract class SaveGifTask<T> extends AsyncTask<T, Integer, Throwable> {
        private WakeLock wakeLock;
        private ProgressDialog progressDialog;
        protected final File to;
        private final Context context;
        protected String fileId;

        public SaveGifTask(Context context) {
            this.context = context;
            // All tasks share this single temporary path.
            to = new File(context.getFilesDir(), TEMPORARY_FILE_NAME);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources()
                    .getString(R.string.widget_config_downloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog interrupts the task, and onCancelled then runs instead
                    // of onPostExecute.
                    cancel(true);
                }
            });

            progressDialog.show();

            PowerManager powerService = (PowerManager) context.getSystemService(
                    Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running for the transfer if the screen turns off;
            // the class name serves as the tag.
            wakeLock = powerService.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // Switches the dialog to a 0 to 100 bar once progress is published.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            wakeLock.release();
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Throwable e) {
            // The lock and dialog from onPreExecute are released here, or in onCancelled when the
            // task was cancelled.
            wakeLock.release();
            progressDialog.dismiss();
            if (e != null) {
                Toast.makeText(context, R.string.widget_config_download_error, Toast.LENGTH_LONG).show();
            } else {
                // The temporary file and its id become the selection that createWidget later makes
                // permanent.
                selectedFile = to;
                selectedFileId = fileId;
                isFileTemporary = true;
                configureNewWidget();
            }
        }
    }
}
