package com.oblevel.gifwidget.ui.giphy;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.giphy.api.Search;
import com.oblevel.gifwidget.ui.FixedFragmentPagerAdapter;

/**
 * Two tabs of trending results, with stickers at position 0 and gifs at position 1. A gif
 * selection is passed on to the host activity.
 */
public class GiphyCategoriesFragment extends Fragment implements GiphySelectionListener {

    /**
     * View pager containing the list of categories.
     */
    private ViewPager viewPager;

    /**
     * {@link GiphySelectionListener} to inform when a gif is selected.
     */
    private GiphySelectionListener listener;

    /**
     * {@link ActiveCategoryListener} to inform when the tab changes.
     */
    private ActiveCategoryListener categoryListener;

    /**
     * Adapter for the fragments and titles shown in the tab bar.
     */
    private FixedFragmentPagerAdapter adapter;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The activity must implement GiphySelectionListener and the parent fragment must
        // implement ActiveCategoryListener. A wrong type throws ClassCastException here. With no
        // parent fragment, categoryListener is null and the first page change fails.
        listener = (GiphySelectionListener)context;
        categoryListener = (ActiveCategoryListener)getParentFragment();
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
        categoryListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Search searchGifs = new Search.Builder(Search.Category.GIFS).trending().build();
        Search searchStickers = new Search.Builder(Search.Category.STICKERS).trending().build();

        String stickersTitle = getResources().getString(R.string.title_stickers);
        String gifsTitle = getResources().getString(R.string.title_gifs);

        // The fragment order and the title order must match each other. Both must also match the
        // position mapping in onPageSelected.
        adapter = new FixedFragmentPagerAdapter(
                getChildFragmentManager(),
                new Fragment[] {
                        GiphyResultsFragment.newInstance(searchStickers),
                        GiphyResultsFragment.newInstance(searchGifs)
                },
                new String[] {
                        stickersTitle,
                        gifsTitle
                }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is created in onCreate rather than onCreateView, so it is reused when the
        // view is recreated.
        adapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = (ViewPager)inflater.inflate(R.layout.fragment_giphy_categories, container, false);
        viewPager.setAdapter(adapter);
        // Position 0 maps to STICKERS and every other position to GIFS, following the adapter
        // order. Changing tabs also retries a failed fetch in the newly shown tab.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                // Dispatch when an item is selected in the categories
                categoryListener.onCategoryChanged((position == 0) ? Search.Category.STICKERS : Search.Category.GIFS);
                // Ensure failed searches are retried
                ((GiphyResultsFragment)adapter.getItem(position)).refresh();
            }
        });
        return viewPager;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewPager = null;
    }

    @Override
    public void giphyGifSelected(Uri link){
        listener.giphyGifSelected(link);
    }

    public interface ActiveCategoryListener {

        /**
         * {@code onCategoryChanged} is called when the active category changes.
         *
         * @param category The current category being searched. This is either
         *                 {@link Search.Category#STICKERS} or {@link Search.Category#GIFS}.
         */
        void onCategoryChanged(Search.Category category);
    }
}
