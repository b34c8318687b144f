package com.oblevel.gifwidget.giphy.api;

import com.oblevel.gifwidget.giphy.api.model.SearchResultPage;

/**
 * A search that is fetched page by page. Each fetch starts its own request and returns its own
 * Call.
 */
public interface SearchResult {

    /**
     * Starts a fetch request for a page of data from this search result.
     * <p>
     * Starting a fetch request requires network IO.
     *
     * @param offset the offset of the first result to fetch
     * @param limit  the maximum number of results to fetch
     * @return a {@link Call} object to retrieve the result of the call
     */
    Call<SearchResultPage> fetch(int offset, int limit);
}
