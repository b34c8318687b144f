/*
 * Tests GIPHY browsing against a MockWebServer. The dispatcher logs every API call as path plus
 * query, and every file download as its path. Each API call gets a JSON page from a 60-entry
 * catalogue whose image URLs point back to /files/ on the same server, and every such file returns
 * the same three-frame GIF. Trending stickers can be set to fail a given number of times, and the
 * failing reply can be held behind a latch. Because the server answers on its own threads, every
 * wait goes through idleUntil.
 */
package com.oblevel.gifwidget.ui.giphy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.giphy.api.GiphyApi;
import com.oblevel.gifwidget.ui.SourceSelectionFragment;
import com.oblevel.gifwidget.ui.WidgetConfigTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class GiphyBrowseTest extends WidgetConfigTestBase {

    private final MockWebServer server = new MockWebServer();
    /**
     * CopyOnWriteArrayList because server threads append while the test thread reads and counts.
     */
    private final List<String> apiCalls = new CopyOnWriteArrayList<>();
    private final List<String> downloads = new CopyOnWriteArrayList<>();
    private byte[] gif;
    /**
     * volatile because tests set it on the test thread and the dispatcher decrements it on a
     * server thread.
     */
    private volatile int failuresLeft;
    /** A failing answer waits until this opens. */
    private volatile CountDownLatch failureGate = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/gifs/three-frames.gif")) {
            gif = in.readAllBytes();
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                if (url.encodedPath().startsWith("/files/")) {
                    downloads.add(url.encodedPath());
                    // Every download gets the same gif bytes, whatever file name is asked for.
                    return new MockResponse().setBody(new Buffer().write(gif));
                }
                apiCalls.add(url.encodedPath() + "?" + url.encodedQuery());
                // Only trending stickers can fail. The check happens before the decrement: with
                // failuresLeft 1, the first call sees 1 and fails, leaving 0, and the second sees
                // 0 and succeeds.
                if (url.encodedPath().equals("/v1/stickers/trending") && failuresLeft-- > 0) {
                    try {
                        // The default latch has count 0, so await returns at once; a test that
                        // sets count 1 holds the 500 reply until it counts down.
                        failureGate.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and still sends the 500 reply.
                        Thread.currentThread().interrupt();
                    }
                    return new MockResponse().setResponseCode(500)
                            .setBody("{\"meta\":{\"status\":500,\"msg\":\"unavailable\"}}");
                }
                // All other API paths, searches included, get a page built from the offset and
                // limit parameters, so both must be in the query.
                return new MockResponse().setBody(page(Integer.parseInt(url.queryParameter("offset")),
                        Integer.parseInt(url.queryParameter("limit"))));
            }
        });
        server.start();
        // Sets GiphyApi.BASE_URL_PROPERTY to this server's /v1 URL, which is why the recorded API
        // paths all begin with /v1.
        System.setProperty(GiphyApi.BASE_URL_PROPERTY, server.url("/v1").toString());
    }

    @After
    public void stopServer() {
        // Cleared so later tests do not inherit this server's address.
        System.clearProperty(GiphyApi.BASE_URL_PROPERTY);
        try {
            server.shutdown();
        } catch (IOException e) {
            // A connection still held by an image load keeps one handler waiting; nothing to check.
        }
    }

    private String page(int offset, int limit) {
        StringBuilder json = new StringBuilder("{\"data\":[");
        // The catalogue holds entries 0 to 59. With offset 50 and limit 25 the page has entries 50
        // to 59; with offset 60 the data array is empty.
        for (int i = offset; i < Math.min(offset + limit, 60); i++) {
            // Entry i has id "g" + i, a small image at /files/small<i> and a downsized image at
            // /files/downsized<i>.
            json.append(i == offset ? "" : ",").append("{\"id\":\"g").append(i)
                    .append("\",\"images\":{\"fixed_width_downsampled\":{\"url\":\"").append(server.url("/files/small" + i))
                    .append("\"},\"downsized\":{\"url\":\"").append(server.url("/files/downsized" + i)).append("\"}}}");
        }
        return json.append("],\"pagination\":{\"offset\":").append(offset).append("}}").toString();
    }

    private GiphyBrowseFragment openGiphy() {
        startActivity();
        activity.findViewById(R.id.giphy_search_item).performClick();
        // Two calls are the first trending stickers page and the first trending GIFs page.
        idleUntil(() -> apiCalls.size() >= 2);
        return (GiphyBrowseFragment) page();
    }

    private Fragment child(GiphyBrowseFragment browse) {
        return browse.getChildFragmentManager().findFragmentById(R.id.giphy_content);
    }

    private GridView grid(Fragment results, int height) {
        GridView grid = results.getView().findViewById(R.id.results);
        // Measures and lays out the grid at 480 px wide and the given height on every call, so how
        // many children it shows depends on that height.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, height);
        return grid;
    }

    private Fragment stickers(GiphyBrowseFragment browse) {
        // Takes the first fragment under the pager page, which these tests use as the stickers
        // tab.
        return child(browse).getChildFragmentManager().getFragments().get(0);
    }

    private void search(GiphyBrowseFragment browse, String words) {
        ((SearchView) browse.getView().findViewById(R.id.giphy_search)).setQuery(words, true);
        idleUntil(() -> child(browse) instanceof GiphyResultsFragment && child(browse).isResumed());
    }

    @Test
    public void trendingTabsPageWhileScrollingSearchTheActiveTabAndTapDownloads() throws Exception {
        GiphyBrowseFragment browse = openGiphy();
        // Opening the page requests offset 0 with limit 25 for both trending tabs.
        assertTrue(apiCalls.contains("/v1/stickers/trending?api_key=YOUR_GIPHY_API_KEY&offset=0&limit=25"));
        assertTrue(apiCalls.contains("/v1/gifs/trending?api_key=YOUR_GIPHY_API_KEY&offset=0&limit=25"));
        idleUntil(() -> grid(stickers(browse), 300).getAdapter().getCount() == 25);
        // Still two calls once 25 items show, so no second page is fetched before scrolling.
        assertEquals(2, apiCalls.size());

        // Selecting item 24, the last one loaded, triggers the page at offset 25, so the stickers
        // grid grows to 50.
        grid(stickers(browse), 300).setSelection(24);
        idleUntil(() -> grid(stickers(browse), 300).getAdapter().getCount() == 50);
        assertEquals("/v1/stickers/trending?api_key=YOUR_GIPHY_API_KEY&offset=25&limit=25", apiCalls.get(2));

        ((ViewPager) child(browse).getView()).setCurrentItem(1);
        // Tab 1 is active here, and the asserted search path is /v1/gifs/search, not stickers.
        search(browse, "happy cat");
        assertEquals("/v1/gifs/search?api_key=YOUR_GIPHY_API_KEY&q=happy%20cat&offset=0&limit=25",
                apiCalls.get(apiCalls.size() - 1));
        // The grid is 800 px tall so it holds more than three children. Clicking the fourth one,
        // g3, must download /files/downsized3 rather than small3.
        idleUntil(() -> grid(child(browse), 800).getChildCount() > 3);
        grid(child(browse), 800).getChildAt(3).performClick();
        // The file handed to the settings page must hold exactly the served bytes.
        assertArrayEquals(gif, Files.readAllBytes(settingsFile().toPath()));
        assertTrue(downloads.contains("/files/downsized3"));
    }

    @Test
    public void failedFetchOffersRetryThatFetchesAgain() {
        failuresLeft = 1;
        GiphyBrowseFragment browse = openGiphy();
        // Waits for the snackbar's action button, which appears after the stickers fetch fails.
        idleUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        // A failed fetch leaves the stickers grid empty.
        assertEquals(0, grid(stickers(browse), 800).getAdapter().getCount());

        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idleUntil(() -> grid(stickers(browse), 800).getAdapter().getCount() == 25);
        // Two offset-0 stickers calls: the one that failed and the retry.
        assertEquals(2, apiCalls.stream().filter(call -> call.startsWith("/v1/stickers/trending?api_key=YOUR_GIPHY_API_KEY&offset=0&")).count());
    }

    @Test
    public void failureArrivingWhileTrendingIsHiddenIsRetriedOnTabChange() {
        failuresLeft = 1;
        // With count 1, the failing reply stays held until countDown below.
        failureGate = new CountDownLatch(1);
        GiphyBrowseFragment browse = openGiphy();
        // Search results replace the tabs while the stickers reply is still held.
        search(browse, "happy cat");
        failureGate.countDown();
        long sent = System.currentTimeMillis();
        // Lets one second of real time pass while idling, so the 500 reply arrives while trending
        // is hidden.
        idleUntil(() -> System.currentTimeMillis() > sent + 1000);

        // Back removes the search results and shows the tabs again.
        activity.onBackPressed();
        idle();
        ViewPager tabs = (ViewPager) child(browse).getView();
        tabs.setCurrentItem(1);
        // Leaving tab 0 and coming back must refetch the stickers. The server fails only once, so
        // 25 items arrive.
        tabs.setCurrentItem(0);
        idleUntil(() -> grid(stickers(browse), 800).getAdapter().getCount() == 25);
    }

    @Test
    public void backAndUpPopTheNestedPageFirstAndTheTitleFollows() {
        GiphyBrowseFragment browse = openGiphy();
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("GIPHY", title().toString());
        // The up arrow already shows on the GIPHY page.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        search(browse, "dancing dog");
        assertEquals("dancing dog", title().toString());

        // Back removes only the search results; the GIPHY page stays, and its title returns.
        activity.onBackPressed();
        idle();
        assertEquals("GIPHY", title().toString());
        assertTrue(page() instanceof GiphyBrowseFragment);

        search(browse, "waving");
        // The first up removes the search results. The second leaves GIPHY for source selection,
        // where the up arrow is cleared.
        activity.onSupportNavigateUp();
        idle();
        assertEquals("GIPHY", title().toString());
        activity.onSupportNavigateUp();
        idle();
        assertTrue(page() instanceof SourceSelectionFragment);
        assertEquals("New GIF widget", title().toString());
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
