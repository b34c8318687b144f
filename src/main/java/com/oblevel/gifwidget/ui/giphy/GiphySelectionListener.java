package com.oblevel.gifwidget.ui.giphy;

import android.net.Uri;

/**
 * The activity hosting the Giphy fragments implements this; both fragments cast their context to
 * it.
 */
public interface GiphySelectionListener {

    /**
     * {@code giphyGifSelected} is called when the user selects a gif from the Giphy results.
     *
     * @param link  The url of the gif. This is specific to the downscaled image style.
     */
    void giphyGifSelected(Uri link);
}
