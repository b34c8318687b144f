/*
 * Lets the user choose where a new widget's GIF comes from and lists the GIFs already used by
 * existing widgets. onCreate binds to GifWidgetService. Once it connects, loadExistingWidgets
 * reads each widget's configuration on the main thread and keeps one per file path. A background
 * task then asks the service to decode each one and publishes the results to recentsAdapter. The
 * first result reveals the recents header and divider, and onCreateView restores that state from
 * the adapter when the view is rebuilt. Clicks go to the host, which must implement
 * GifSourceSelectionListener. onDestroy cancels the task and unbinds.
 */
package com.oblevel.gifwidget.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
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

import com.oblevel.gifwidget.GifWidgetService;
import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.gif.DecodedAnimation;
import com.oblevel.gifwidget.gif.GifUtils;
import com.oblevel.gifwidget.prefs.PreferenceException;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Allows choosing a GIF source for the new widget.
 */
public class SourceSelectionFragment extends Fragment {

    private int previewSize;
    private GifSourceSelectionListener listener;
    private RecentsAdapter recentsAdapter;
    /**
     * Non-null only while a decode task is running; set back to null when the task completes or is
     * cancelled.
     */
    private AsyncTask<WidgetConfiguration, RecentGif, Void> recentLoader;
    /**
     * Set by the connection callbacks; null before the bind completes and after the service
     * disconnects.
     */
    private GifWidgetService.ServiceBinder service;
    private View recentGifsItem;
    private View recentGifsDivider;
    /**
     * Records whether the recents row is already shown, so later results skip that step.
     */
    private boolean recentsFound;

    public SourceSelectionFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Half of 128 dp: at density 2.0 that is 256 px truncated to an int, then 128 px.
        previewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128,
                getContext().getResources().getDisplayMetrics()) / 2;
        recentsAdapter = new RecentsAdapter(getContext());
        Intent serviceIntent = new Intent(getActivity(), GifWidgetService.class);
        // BIND_AUTO_CREATE creates the service if needed; onDestroy unbinds the same connection,
        // so the bind and unbind span the fragment's lifetime.
        getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (recentLoader != null) {
            // Cancelling with interrupt makes the blocked get() in doInBackground throw
            // InterruptedException, which ends the loop.
            recentLoader.cancel(true);
        }
        recentsAdapter = null;
        getActivity().unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement
        // GifSourceSelectionListener.
        listener = (GifSourceSelectionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_gif_source_selection, container, false);

        GridView recentsList = result.findViewById(R.id.recent_gifs_list);
        recentsList.setAdapter(recentsAdapter);
        recentGifsItem = result.findViewById(R.id.recent_gifs_item);
        recentGifsDivider = result.findViewById(R.id.recents_divider);
        // The header and divider stay hidden while the adapter is empty; addRecentGif reveals them
        // if results arrive later.
        int visibility = recentsAdapter.isEmpty() ? View.GONE : View.VISIBLE;
        recentGifsItem.setVisibility(visibility);
        recentGifsDivider.setVisibility(visibility);

        result.findViewById(R.id.file_search_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sourceSelected(GifSource.FILE);
            }
        });
        result.findViewById(R.id.giphy_search_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sourceSelected(GifSource.GIPHY);
            }
        });
        result.findViewById(R.id.other_gifs_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sourceSelected(GifSource.PICKER);
            }
        });
        result.findViewById(R.id.image_search_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sourceSelected(GifSource.IMAGE_SEARCH);
            }
        });
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view, so only the view references are dropped here.
        recentGifsItem = null;
        recentGifsDivider = null;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("gifwidget", "Connected to service");
            service = (GifWidgetService.ServiceBinder) binder;
            // This callback runs on the main thread, so the configurations below are read there
            // before the decode task starts.
            loadExistingWidgets();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private void loadExistingWidgets() {
        int[] widgetIds = service.getWidgetIds();

        Map<File, WidgetConfiguration> confByPath = new HashMap<>();
        Set<File> paths = new HashSet<>();

        for (int id : widgetIds) {
            WidgetPreferences prefs = new WidgetPreferences(getContext(), id);
            WidgetConfiguration configuration;
            try {
                // A widget whose preferences fail to load is skipped; the others still appear.
                configuration = prefs.get();
            } catch (PreferenceException e) {
                e.printStackTrace();
                // bad shared prefs for widget
                continue;
            }
            // When two widgets share a file, a configuration replaces the stored one only if its
            // quality compares strictly greater, so on a tie the first id seen wins. Example: ids
            // 3 and 7 show one file and 7 has the greater quality, so only 7's configuration is
            // decoded.
            if (confByPath.containsKey(configuration.path)) {
                // keep the one which has the best quality, if preferences
                // for 2 widgets are for the same path.
                WidgetConfiguration existingConf = confByPath.get(configuration.path);
                if (configuration.quality.compareTo(existingConf.quality) > 0) {
                    confByPath.put(configuration.path, configuration);
                }
            } else {
                confByPath.put(configuration.path, configuration);
                paths.add(configuration.path);
            }
        }

        recentsFound = false;
        recentLoader = new AsyncTask<WidgetConfiguration, RecentGif, Void>() {
            @Override
            protected Void doInBackground(WidgetConfiguration... params) {
                for (WidgetConfiguration configuration : params) {
                    try {
                        // get() blocks this background thread until the service finishes decoding.
                        DecodedAnimation animation = service
                                .decodeAnimation(configuration, true)
                                .get();
                        if (animation != null) {
                            // publishProgress hands the result to onProgressUpdate on the main
                            // thread, where the adapter may be changed.
                            publishProgress(new RecentGif(configuration, animation));
                        } else {
                            Log.e("gifwidget", "Failed to decode recent gif (got null animation)");
                        }
                    } catch (InterruptedException e) {
                        Log.d("gifwidget", "Interrupted", e);
                        return null;
                    } catch (ExecutionException e) {
                        Log.e("gifwidget", "Failed to decode recent gif", e.getCause());
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(RecentGif... values) {
                for (RecentGif value : values) {
                    addRecentGif(value);
                }
            }

            @Override
            protected void onCancelled() {
                recentLoader = null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                recentLoader = null;
            }
        };
        // Each distinct path is decoded once, in HashMap iteration order, which is unspecified.
        recentLoader.execute(confByPath.values().toArray(new WidgetConfiguration[0]));
    }

    private void addRecentGif(RecentGif recentGif) {
        if (!recentsFound) {
            recentsFound = true;
            // When no view exists, onCreateView shows the row later based on the adapter's
            // contents.
            if (getView() != null) {
                recentGifsDivider.setVisibility(View.VISIBLE);
                recentGifsItem.setVisibility(View.VISIBLE);
            }
        }
        recentsAdapter.add(recentGif);
    }

    private class RecentGif {
        private final WidgetConfiguration configuration;
        private final DecodedAnimation animation;

        private RecentGif(WidgetConfiguration configuration, DecodedAnimation animation) {
            this.configuration = configuration;
            this.animation = animation;
        }
    }

    private class RecentsAdapter extends ArrayAdapter<RecentGif> {
        public RecentsAdapter(Context context) {
            super(context, 0 /* resource */);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ImageView imageView;
            // A recycled view is kept only if its tag matches this position; otherwise a new cell
            // with a fresh AnimationDrawable is inflated, so an animation is rebuilt whenever its
            // position gets a cell made for another.
            if (view == null || ((Integer) view.getTag()) != position) {
                RecentGif recentGif = getItem(position);
                AnimationDrawable drawable = GifUtils.createAnimationDrawable(getActivity(), recentGif.animation);
                imageView = (ImageView) LayoutInflater.from(getContext())
                        .inflate(R.layout.partial_list_item_gif_preview, parent, false);
                imageView.setImageDrawable(drawable);
                imageView.setLayoutParams(
                        new AbsListView.LayoutParams(previewSize, previewSize));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The tag records the position so that a later getView call can tell whether this
                // view already shows it.
                imageView.setTag(position);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener holds this cell's RecentGif, so a tap reports that widget's
                        // configuration.
                        listener.existingGifSelected(recentGif.configuration);
                    }
                });
                drawable.start();
            } else {
                imageView = (ImageView) view;
            }
            return imageView;
        }
    }

    public interface GifSourceSelectionListener {
        void sourceSelected(GifSource source);

        void existingGifSelected(WidgetConfiguration existingConfiguration);
    }
}
