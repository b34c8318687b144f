package com.oblevel.gifwidget.ui;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.util.Set;

/**
 * Custom Application class, used to hold the global snapshot of downloaded files.
 */
public class GifWidgetApplication extends Application {

    /**
     * One hour: 60 × 60 × 1,000,000,000 ns.
     */
    private static final long SNAPSHOT_TIMEOUT_NANOSECONDS = 60L * 60 * 1000000000L;

    private Set<File> downloadsSnapshot;
    private long snapshotSet;

    /**
     * @return downloads snapshot which was previously set.
     * If the snapshot is older than {@link #SNAPSHOT_TIMEOUT_NANOSECONDS}, {@code null} is
     * returned.
     */
    public Set<File> getAndClearDownloadsSnapshot() {
        Log.v("gifwidget", "Downloads snapshot requested");
        // Compares a nanoTime difference rather than absolute values, which is how nanoTime is
        // meant to be used.
        if (System.nanoTime() - snapshotSet > SNAPSHOT_TIMEOUT_NANOSECONDS) {
            Log.v("gifwidget", "Downloads snapshot has expired");
            downloadsSnapshot = null;
        }
        Set<File> result = downloadsSnapshot;
        // The snapshot is handed out at most once. A second call returns null until it is set
        // again.
        downloadsSnapshot = null;
        return result;
    }

    /**
     * Set a new downloads snapshot value.
     *
     * @param downloadsSnapshot downloads snapshot value.
     */
    public void setDownloadsSnapshot(Set<File> downloadsSnapshot) {
        Log.v("gifwidget", "Downloads snapshot was set");
        this.snapshotSet = System.nanoTime();
        this.downloadsSnapshot = downloadsSnapshot;
    }
}
