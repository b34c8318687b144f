/*
 * Scans storage for GIF files in a background task started from onCreate and shows them as square
 * previews in a grid. The task walks directories depth-first, sorts each directory's matches
 * newest first, and publishes them one directory at a time to the adapter on the main thread.
 * onPostExecute sets loadingFinished and swaps the progress view for the grid or the empty view.
 * The adapter and task belong to the retained fragment, while views are bound in onCreateView and
 * released in onDestroyView, so a rebuilt view reuses the results found so far. Tapping a preview
 * reports its file to the host, which must implement FileSelectionListener.
 */
package com.oblevel.gifwidget.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.oblevel.gifwidget.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Performs a search for GIF files on the device's filesystem.
 * <p/>
 * Searching is asynchronous and keeps running while the fragment is paused; it is cancelled
 * when the fragment is destroyed.
 * Files are added to the GridView as they are discovered.
 * <p/>
 * If the fragment is retained across Activity re-creation, existing previews are re-used.
 */
public class FileSearchFragment extends Fragment {

    private int previewSize;

    private FileSelectionListener listener;

    private ArrayAdapter<File> filesAdapter;

    /**
     * Set to {@code true} when initial loading is finished.
     */
    private boolean loadingFinished;

    /**
     * Used to load files in the background.
     */
    private AsyncTask<Void, File, Void> filesLoader;

    private GridView filesGrid;
    private View pendingView;
    private View emptyView;

    public FileSearchFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement FileSelectionListener;
        // each attach replaces the listener.
        listener = (FileSelectionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // applyDimension multiplies 128 by the display density and the cast truncates: at density
        // 2.0 this gives 256 px, at 1.5 it gives 192 px.
        previewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128,
                getContext().getResources().getDisplayMetrics());
        // Keeps this instance, with its adapter, task and flag, across Activity re-creation, so
        // onCreate and the scan do not run again on rotation.
        setRetainInstance(true);
        // Resource 0 is never inflated by the base class, because getView is overridden and builds
        // each cell itself.
        filesAdapter = new ArrayAdapter<File>(getActivity(), 0 /* resource */) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                ImageView imageView;
                // A recycled cell is reused as it is; only new cells are inflated and sized to a
                // previewSize square.
                if (view != null) {
                    imageView = (ImageView) view;
                } else {
                    imageView = (ImageView) LayoutInflater.from(getContext())
                            .inflate(R.layout.partial_list_item_gif_preview, parent, false);
                    imageView.setLayoutParams(
                            new AbsListView.LayoutParams(previewSize, previewSize));
                }
                // The listener is set again on every bind, so a recycled cell reports the file at
                // its current position.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.fileSelected(getItem(position));
                    }
                });
                // Loads a static bitmap of the file into the cell and skips the disk cache;
                // binding to this fragment ties the request to the fragment's lifecycle.
                Glide.with(FileSearchFragment.this)
                        .asBitmap()
                        .load(getItem(position))
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView);
                return imageView;
            }
        };
        loadFiles();
    }

    @Override
    public void onDestroy() {
        if (filesLoader != null) {
            // cancel(true) makes isCancelled true, which ends the directory loop at its next check
            // and drops later progress updates.
            filesLoader.cancel(true);
        }
        filesAdapter = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_search, container, false);
        filesGrid = view.findViewById(R.id.files_result_grid);
        filesGrid.setAdapter(filesAdapter);

        emptyView = view.findViewById(R.id.no_results);
        pendingView = view.findViewById(R.id.search_in_progress);

        // Every new view starts in the pending state; if the scan finished before this view
        // existed, the results are shown at once.
        filesGrid.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        pendingView.setVisibility(View.VISIBLE);

        if (loadingFinished) {
            loadingFinished();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the views lets loadingFinished() see that there is no view to update.
        filesGrid = null;
        emptyView = null;
        pendingView = null;
    }

    /**
     * Called when loading is finished.
     */
    private void loadingFinished() {
        // Only filesGrid is checked because the three views are set and cleared together.
        if (filesGrid != null) {
            pendingView.setVisibility(View.GONE);
            boolean empty = filesAdapter.isEmpty();
            filesGrid.setVisibility(empty ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Start loading files in the background, find all the GIFs on the device.
     */
    private void loadFiles() {
        loadingFinished = false;
        filesLoader = new AsyncTask<Void, File, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d("gifwidget", "Loading files");
                LinkedList<File> dirs = new LinkedList<>();
                // There are four roots; a root that is also a child of another root is skipped as
                // a child below, so it is scanned only once.
                dirs.add(Environment.getExternalStorageDirectory());
                dirs.add(Environment.getDataDirectory());
                dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                @SuppressWarnings("unchecked") Set<File> rootDirs = new HashSet<>(dirs);
                Log.d("gifwidget", String.format("Initial dirs are: %s", dirs));

                List<File> found = new ArrayList<>();
                FilenameFilter gifFilter = new GifFilenameFilter();
                while (!dirs.isEmpty()) {
                    if (isCancelled()) {
                        return null;
                    }
                    // Children are appended and taken from the end, so the list works as a stack:
                    // the walk is depth-first and the last root, Downloads, is scanned first.
                    File dir = dirs.removeLast();
                    // listFiles returns null for unreadable paths; those are skipped.
                    File[] children = dir.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            if (child.isDirectory()) {
                                // skip top-level directories, they were already scanned
                                if (!rootDirs.contains(child)) {
                                    dirs.add(child);
                                }
                            } else if (child.isFile() && gifFilter.accept(dir, child.getName())) {
                                found.add(child);
                            }
                        }
                        // Results are published per directory, so the order holds within each
                        // batch, while the grid shows the batches in scan order.
                        if (!found.isEmpty()) {
                            Collections.sort(found, new Comparator<File>() {
                                @Override
                                public int compare(File lhs, File rhs) {
                                    // Sorts newest first: lhs at 2000 and rhs at 1000 give a diff
                                    // of -1000, so lhs comes first; equal times fall back to name
                                    // order. Reading only the sign of the long diff avoids
                                    // truncating it to int.
                                    long diff = rhs.lastModified() - lhs.lastModified();
                                    if (diff < 0) {
                                        return -1;
                                    } else if (diff > 0) {
                                        return 1;
                                    } else {
                                        return lhs.getName().compareTo(rhs.getName());
                                    }
                                }
                            });
                            // The array copy is needed because found is cleared and reused for the
                            // next directory.
                            publishProgress(found.toArray(new File[found.size()]));
                            found.clear();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(File... values) {
                // Results queued before onDestroy cancelled the scan arrive after the adapter is
                // gone.
                if (isCancelled()) {
                    return;
                }
                filesAdapter.addAll(Arrays.asList(values));
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The flag is set before the call so that a view created later still leaves the
                // pending state.
                loadingFinished = true;
                loadingFinished();
            }
        };
        filesLoader.execute();
    }

    public interface FileSelectionListener {
        void fileSelected(File file);
    }
}
