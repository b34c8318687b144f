/*
 * Static helpers that open a fixed social profile URL through a chooser, so the user picks the app
 * that handles it.
 */
package com.oblevel.gifwidget.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.oblevel.gifwidget.R;

/**
 * UI utilities.
 */
public final class GifWidgetUI {

    private static final String TWITTER_URL = "https://social.example/sample-account";

    private GifWidgetUI() {
        // util
    }

    public static void showTwitter(Context context) {
        launchUrl(context, TWITTER_URL);
    }

    /**
     * If no app handles ACTION_VIEW for the URL, the exception is caught, logged and shown as a
     * short toast.
     */
    private static void launchUrl(Context context, String url) {
        Log.d("gifwidget", String.format("launching %s", url));
        Intent showTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(Intent.createChooser(showTwitter, null));
        } catch (ActivityNotFoundException e) {
            Log.e("gifwidget", "Failed to launch twitter", e);
            Toast.makeText(context, R.string.error_twitter_launch, Toast.LENGTH_SHORT).show();
        }
    }
}
