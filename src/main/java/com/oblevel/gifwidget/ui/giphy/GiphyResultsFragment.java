package com.oblevel.gifwidget.ui.giphy;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.giphy.api.Call;
import com.oblevel.gifwidget.giphy.api.CallListener;
import com.oblevel.gifwidget.giphy.api.GiphyApi;
import com.oblevel.gifwidget.giphy.api.Search;
import com.oblevel.gifwidget.giphy.api.SearchResult;
import com.oblevel.gifwidget.giphy.api.model.GifMetaData;
import com.oblevel.gifwidget.giphy.api.model.SearchResultPage;

/**
 * Shows one Search as a grid. It fetches DEFAULT_PAGE_SIZE results at a time as the user scrolls
 * and offers a retry snackbar when a fetch fails.
 */
public class GiphyResultsFragment extends Fragment {

    /**
     * The preview size in DP.
     */
    private static final float PREVIEW_SIZE_DP = 128;

    /**
     * The page size requested per fetch.
     */
    private static final int DEFAULT_PAGE_SIZE = 25;

    /**
     * The ratio early in the list that will trigger the next fetch.
     */
    private static final float FETCH_MORE_RATIO = 0.8f;

    /**
     * The amount of time in milliseconds for the attribution slide in/out animation.
     */
    private static final int ATTRIBUTION_ANIMATION_MS = 500;

    /**
     * The adapter to show results.
     */
    private GiphyResultsAdapter adapter;

    /**
     * The view to show when there are no results found.
     */
    private View emptyView;

    /**
     * The view to show when a call is in progress.
     */
    private View pendingView;

    /**
     * The view that contains the Giphy attribution image.
     */
    private View attributionView;

    /**
     * The size of each preview. This controls the size of the preview images themselves.
     */
    private int previewSize;

    /**
     * A tracker for whether the attribution view is hidden.
     */
    private boolean isAttributionHidden;

    /**
     * The view to show when failure occurs and allow retries.
     */
    private Snackbar retrySnackbar;

    /**
     * The API used to make calls.
     */
    private final GiphyApi giphyApi;

    /**
     * The original search result to get results from.
     */
    private SearchResult searchResult;

    /**
     * Whether a request is in progress.
     */
    private boolean fetching;

    /**
     * Whether or not the fetch request has failed.
     */
    private boolean failed;

    /**
     * The count of GiFs successfully fetched so far.
     */
    private int fetched;

    /**
     * Whether or not all results are fetched.
     */
    private boolean allFetched;

    /**
     * The handler to post callbacks to the UI thread.
     */
    private final Handler handler;

    /**
     * The listener for user interaction.
     */
    private GiphySelectionListener listener;

    /**
     * Initialize common state.
     */
    public GiphyResultsFragment(){
        giphyApi = new GiphyApi(GiphyApi.BETA_API_KEY);
        // Call results are posted through this main-looper handler, so the fields and the adapter
        // are changed only on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Create a new fragment that will show the given search results.
     *
     * @param search The search to display.
     * @return The fragment.
     */
    public static GiphyResultsFragment newInstance(Search search) {
        GiphyResultsFragment result = new GiphyResultsFragment();
        Bundle args = new Bundle();
        args.putSerializable("search", search);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        listener = (GiphySelectionListener)context;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key must match the one written in newInstance.
        Search search = (Search)getArguments().getSerializable("search");

        searchResult = giphyApi.search(search);

        // Converts 128dp to pixels. For example, a display density of 2.0 gives 256 px per side.
        previewSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                PREVIEW_SIZE_DP,
                getContext().getResources().getDisplayMetrics()
        );

        // The adapter must exist before changeSearch, which clears it and starts filling it.
        adapter = new GiphyResultsAdapter();

        // The first page is requested before any view exists. The view fields are still null here,
        // so onCreateView applies the current state later through updateViewVisibility.
        changeSearch(searchResult);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With searchResult null, fetchMore returns at once and the identity check drops any
        // callbacks still pending.
        searchResult = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_giphy_results, container, false);
        GridView list = result.findViewById(R.id.results);

        emptyView = result.findViewById(R.id.no_results);
        pendingView = result.findViewById(R.id.search_in_progress);
        attributionView = result.findViewById(R.id.giphy_attribution);

        list.setAdapter(adapter);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Do nothing
            }

            // With 25 items loaded the threshold is 20. For example, first visible 14 plus 8
            // visible gives 22, which is above 20, so the next page is fetched. This runs on every
            // scroll event, and fetchMore's guards keep repeated calls to at most one request. An
            // empty list never triggers a fetch here, because 0 is not greater than 0.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // If in the last 20% of the list, fetch more
                if (visibleItemCount + firstVisibleItem > (totalItemCount * FETCH_MORE_RATIO)) {
                    fetchMore();
                }
                if (firstVisibleItem > 0){
                    hideAttribution();
                } else {
                    showAttribution();
                }
            }
        });

        // Results may have arrived before the view was inflated, so the current state is applied
        // now.
        updateViewVisibility();

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Nulling these lets changeSearch and updateViewVisibility skip the views after the view
        // is gone.
        pendingView = null;
        emptyView = null;
        attributionView = null;

        if (retrySnackbar != null){
            retrySnackbar.dismiss();
        }
        retrySnackbar = null;
        super.onDestroyView();
    }

    /**
     * Hide the attribution view by sliding out of view.
     */
    private void hideAttribution(){
        // The flag keeps repeated scroll events from restarting the slide on every frame.
        if (isAttributionHidden){
            return;
        }
        isAttributionHidden = true;
        // Moves the view down by its own height. Fill-after keeps it in the final position once
        // the animation ends.
        TranslateAnimation hideAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.f,
                Animation.RELATIVE_TO_SELF, 0.f,
                Animation.RELATIVE_TO_SELF, 0.f,
                Animation.RELATIVE_TO_SELF, 1.f
        );
        hideAnimation.setFillAfter(true);
        hideAnimation.setDuration(ATTRIBUTION_ANIMATION_MS);
        attributionView.startAnimation(hideAnimation);
    }

    /**
     * Show the attribution view by sliding into view.
     */
    private void showAttribution(){
        if (!isAttributionHidden){
            return;
        }
        isAttributionHidden = false;
        TranslateAnimation showAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.f,
                Animation.RELATIVE_TO_SELF, 0.f,
                Animation.RELATIVE_TO_SELF, 1.f,
                Animation.RELATIVE_TO_SELF, 0.f
        );
        showAnimation.setFillAfter(true);
        showAnimation.setDuration(ATTRIBUTION_ANIMATION_MS);
        attributionView.startAnimation(showAnimation);
    }

    /**
     * Reset state, clear all data and perform a new search.
     *
     * @param searchResult The results to display.
     */
    private void changeSearch(final SearchResult searchResult) {
        // A retry prompt left over from the previous search does not apply to the new one.
        if (retrySnackbar != null){
            retrySnackbar.dismiss();
            retrySnackbar = null;
        }
        // Reset state
        this.searchResult = searchResult;
        this.fetching = false;
        this.failed = false;
        this.fetched = 0;
        this.allFetched = false;

        // Update UI
        if (pendingView != null) {
            pendingView.setVisibility(View.VISIBLE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        adapter.clear();

        // Perform search
        fetchMore();
    }

    /**
     * Update the view visibility based on the current state.
     */
    private void updateViewVisibility() {
        if (pendingView != null && (!adapter.isEmpty() || allFetched)) {
            pendingView.setVisibility(View.GONE);
        }
        if (emptyView != null && adapter.isEmpty() && allFetched) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetch more results if there are more and no search is in progress.
     */
    private void fetchMore() {
        if (searchResult == null) {
            return;
        }
        if (fetching || allFetched || failed) {
            return;
        }

        // Callbacks compare against this captured object, so results for an older search are
        // ignored.
        final SearchResult currentSearchResult = searchResult;
        Call<SearchResultPage> pendingCall = currentSearchResult.fetch(fetched, DEFAULT_PAGE_SIZE);

        // The callbacks are posted to the handler, so they run after this method returns. They
        // therefore always see fetching as true, which blocks overlapping requests until they
        // clear it.
        fetching = true;

        pendingCall.listen(new CallListener<SearchResultPage>() {
            @Override
            public void onFailure(final Throwable t) {
                Log.w("gifwidget", "Failed to retrieve searchResult", t);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (searchResult == currentSearchResult) {
                            fetching = false;
                            failed(t);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final SearchResultPage result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (searchResult == currentSearchResult) {
                            succeeded(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Handle a result arriving from the API.
     * @param result    The result.
     */
    private void succeeded(SearchResultPage result) {
        fetching = false;
        failed = false;

        // The end is reached only when a page comes back empty. For example, with 50 results the
        // fetches start at 0, 25 and 50, and the third returns nothing.
        if (result.getGifMetaDataList().size() == 0) {
            allFetched = true;
        }

        updateResult(result);
    }

    /**
     * Handle an error from the API.
     * @param t The error.
     */
    private void failed(Throwable t) {
        // While failed is set, fetchMore does nothing until retry or refresh clears it.
        failed = true;
        // Without a view there is nothing to show the prompt on; refresh() retries once a tab
        // change shows this page again.
        if (getView() == null){
            return;
        }
        if (retrySnackbar != null){
            retrySnackbar.dismiss();
        }
        // LENGTH_INDEFINITE keeps the prompt visible until the user retries or it is dismissed.
        retrySnackbar = Snackbar.make(getView(), R.string.giphy_connection_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.giphy_connection_error_try_again, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        retrySnackbar.show();
    }

    /**
     * Retry a search.
     */
    private void retry(){
        if (retrySnackbar != null){
            retrySnackbar.dismiss();
            retrySnackbar = null;
        }
        failed = false;
        fetchMore();
    }

    /**
     * Apply a result from the API.
     * @param result    The result
     */
    private void updateResult(SearchResultPage result) {
        // fetched is the offset for the next page, so it counts every item received, including
        // duplicates.
        fetched += result.getGifMetaDataList().size();

        adapter.addAll(result.getGifMetaDataList());
        updateViewVisibility();
    }

    /**
     * Force a reload if the last call failed. This makes it possible to recover when Category
     * changes.
     */
    public void refresh(){
        // A search that has not failed is left alone, so switching tabs does not refetch loaded
        // results.
        if (failed){
            retry();
        }
    }

    /**
     * Called when the user taps on a gif to start the process to select it.
     *
     * @param selected The gif to select.
     */
    private void gifSelected(GifMetaData selected) {
        // The selection passes the downsized rendition, not the fixed-width one shown in the grid.
        listener.giphyGifSelected(Uri.parse(selected.getImageSet().getDownsized().getUrl()));
    }

    /**
     * Adapter that loads each Gif.
     */
    private class GiphyResultsAdapter extends ArrayAdapter<GifMetaData>{

        /**
         * Adapter and data to manage the list of results.
         */
        public GiphyResultsAdapter() {
            super(GiphyResultsFragment.this.getContext(), 0);
        }

        /**
         * Grid cells are recycled. Clearing the old cell's Glide request stops a late load from
         * showing in the reused cell. The click listener is set again each time because the
         * position changes.
         */
        @Override
        public View getView(final int position, View old, ViewGroup parent) {
            ImageView view;
            if (old != null) {
                // Clear previous image requests
                Glide.with(GiphyResultsFragment.this).clear(old);
                view = (ImageView) old;
            } else {
                view = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.partial_list_item_gif_preview, parent, false);
                view.setLayoutParams(new AbsListView.LayoutParams(previewSize, previewSize));
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gifSelected(getItem(position));
                }
            });

            Uri url = Uri.parse(getItem(position).getImageSet().getFixedWidthDownsampled().getUrl());
            Glide.with(GiphyResultsFragment.this)
                    .load(url)
                    .fitCenter()
                    .error(R.drawable.gifwidget_error_512)
                    .into(view);

            return view;
        }
    }
}
