/*
 * Hosts a SearchView over a child content area that starts with GiphyCategoriesFragment. The
 * category fragment reports its choice through onCategoryChanged, and each submitted query
 * replaces the content with a GiphyResultsFragment built for the last reported category. Results
 * go on the child back stack under the query as title, and every back stack change asks
 * WidgetConfigActivity to refresh its action bar.
 */
package com.oblevel.gifwidget.ui.giphy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.giphy.api.Search;
import com.oblevel.gifwidget.ui.WidgetConfigActivity;

/**
 * A search field above the trending categories. Submitted words open their results, in the active
 * category, on the child back stack.
 */
public class GiphyBrowseFragment extends Fragment implements GiphyCategoriesFragment.ActiveCategoryListener {

    /**
     * Used until a category is reported; after that, only the latest report counts.
     */
    private Search.Category activeCategory = Search.Category.STICKERS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the host to WidgetConfigActivity, so this fragment works only inside that
        // activity.
        getChildFragmentManager().addOnBackStackChangedListener(
                () -> ((WidgetConfigActivity) getActivity()).updateActionBar());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_giphy_browse, container, false);
        ((SearchView) view.findViewById(R.id.giphy_search)).setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String words) {
                        search(words);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String words) {
                        // Returning false leaves typing to the SearchView's default handling; only
                        // a submit searches.
                        return false;
                    }
                });
        // On restore, the child fragment manager brings back its own content, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.giphy_content, new GiphyCategoriesFragment()).commit();
        }
        return view;
    }

    @Override
    public void onCategoryChanged(Search.Category category) {
        activeCategory = category;
    }

    private void search(String words) {
        Search search = new Search.Builder(activeCategory).setQuery(words).build();
        // Added to the back stack so Back returns to the categories, or to the previous results.
        getChildFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.giphy_content, GiphyResultsFragment.newInstance(search))
                .setBreadCrumbTitle(words)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }
}
