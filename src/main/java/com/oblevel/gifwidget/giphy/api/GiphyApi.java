/*
 * Runs paged searches against the Giphy REST API and returns each page asynchronously. A Search
 * becomes a base URL once: category path, then "trending" or "search" with a q parameter, plus the
 * api_key. Each fetch on the returned SearchResult adds offset and limit, enqueues an OkHttp GET,
 * and returns a SearchResultCallback as the Call. That callback parses the JSON body with the
 * shared Gson adapter and hands the page or the error to the one listener. The listener may be
 * attached before or after the response arrives.
 */
package com.oblevel.gifwidget.giphy.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.oblevel.gifwidget.giphy.api.model.SearchResultPage;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class GiphyApi {

    public static final String BETA_API_KEY = "YOUR_GIPHY_API_KEY";
    private static final String GIPHY_BASE_URL = "https://api.giphy.com/v1";
    /**
     * System property that points the API at another host, such as a local stand-in.
     */
    public static final String BASE_URL_PROPERTY = "gifwidget.giphy.url";

    /**
     * Added as the api_key query parameter to every URL built by getUrlBuilder.
     */
    private final String apiKey;
    private final Gson gson = new Gson();
    /**
     * Built once from the shared Gson and reused by every fetch to read a response body into a
     * SearchResultPage.
     */
    private final TypeAdapter<SearchResultPage> partialSearchResultAdapter
            = gson.getAdapter(SearchResultPage.class);

    /**
     * One client instance carries all fetches made through this object.
     */
    private final OkHttpClient client = new OkHttpClient();

    public GiphyApi(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * The URL is fixed here once, so the returned SearchResult can be fetched many times, each
     * fetch only adding its own paging parameters.
     */
    public SearchResult search(Search search) {
        final HttpUrl url = this.getUrl(search);
        return createSearchResult(url);
    }

    private HttpUrl getUrl(Search search) {
        final HttpUrl.Builder urlBuilder = getUrlBuilder();

        // Example: GIFS with query "cats" gives base/gifs/search?api_key=K&q=cats, and STICKERS
        // with a null query gives base/stickers/trending?api_key=K.
        urlBuilder.addPathSegment(getCategoryPath(search.category));
        if (search.query == null) {
            urlBuilder.addPathSegment("trending");
        } else {
            urlBuilder.addPathSegment("search");
            urlBuilder.setQueryParameter("q", search.query);
        }

        return urlBuilder.build();
    }

    private String getCategoryPath(Search.Category category) {
        // A null category makes the switch throw NullPointerException before any case is tried.
        switch (category) {
            case STICKERS: return "stickers";
            case GIFS: return "gifs";
            default: throw new IllegalArgumentException("Unknown category");
        }
    }

    private SearchResult createSearchResult(final HttpUrl url) {
        return new SearchResult() {
            @Override
            public Call<SearchResultPage> fetch(int offset, int limit) {
                // setQueryParameter replaces rather than appends, so fetch(25, 25) always yields
                // exactly one offset=25 and one limit=25 on the shared base URL.
                HttpUrl page = url.newBuilder()
                        .setQueryParameter("offset", offset + "")
                        .setQueryParameter("limit", limit + "")
                        .build();

                final Request request = new Request.Builder()
                        .url(page)
                        .get().build();

                // The callback object exists before the request is enqueued, so a response that
                // arrives before the caller calls listen is stored and replayed later.
                SearchResultCallback listener = new SearchResultCallback();

                client.newCall(request)
                        .enqueue(listener.clientCallback);

                return listener;
            }
        };
    }

    private HttpUrl.Builder getUrlBuilder() {
        // The system property, when set, replaces the default base URL; if it holds text
        // HttpUrl.parse cannot read, parse returns null and newBuilder throws
        // NullPointerException.
        return HttpUrl.parse(System.getProperty(BASE_URL_PROPERTY, GIPHY_BASE_URL)).newBuilder()
                .addQueryParameter("api_key", apiKey);
    }

    /**
     * Holds the outcome of one request; every field below is read and written only under lock, and
     * the outcome reaches the listener exactly once, from whichever of completion or listen
     * happens second.
     */
    private class SearchResultCallback implements Call<SearchResultPage> {

        private final Object lock = new Object();
        private CallListener<SearchResultPage> listener;
        private SearchResultPage result;
        private boolean error;
        private boolean finished;
        private Throwable exception;
        private final Callback clientCallback = new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                SearchResultCallback.this.failed(e);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // An error status carries no page, so it is reported as a failure.
                if (!response.isSuccessful()) {
                    response.close();
                    // Any status outside 200–299 goes down the same failure path as a network
                    // error, carrying the status code in the message.
                    SearchResultCallback.this.failed(
                            new IOException("Unexpected status " + response.code()));
                    return;
                }
                SearchResultCallback.this.succeeded(response);
            }
        };

        private void failed(IOException e) {
            synchronized (lock) {
                finished = true;
                error = true;
                exception = e;
                callListener();
            }
        }

        private void succeeded(Response response) {
            // Parsing runs outside the lock so a slow body read does not block a concurrent listen
            // call.
            JsonReader reader = gson.newJsonReader(response.body().charStream());

            SearchResultPage parsed;
            try {
                parsed = partialSearchResultAdapter.read(reader);
            } catch (Throwable e) {
                response.body().close();
                synchronized (lock) {
                    finished = true;
                    error = true;
                    exception = e;
                    callListener();
                }
                return;
            }
            response.body().close(); // close the response when done with the streams

            synchronized (lock) {
                finished = true;
                result = parsed;
                callListener();
            }
        }

        @Override
        public void listen(CallListener<SearchResultPage> listener) {
            // getClass throws NullPointerException for a null listener before any state is
            // touched.
            listener.getClass();
            synchronized (lock) {
                if (this.listener != null) {
                    throw new IllegalStateException("Listener is already set");
                }
                this.listener = listener;
                // A listener attached after completion receives the stored result at once, on the
                // calling thread.
                if (finished) {
                    callListener();
                }
            }
        }

        /**
         * Callers hold lock, so the listener runs while the lock is held; with no listener yet,
         * nothing happens and listen replays the outcome later.
         */
        private void callListener() {
            CallListener<SearchResultPage> listener = this.listener;
            if (listener != null) {
                if (error) {
                    listener.onFailure(exception);
                } else {
                    listener.onSuccess(result);
                }
            }
        }

        @Override
        public void cancel() {
            // cancellation is not supported
        }
    }
}
