/*
 * Turns a GIF file into a DecodedAnimation of bitmaps and delays using Glide's decoder, and can
 * wrap the result in a looping AnimationDrawable. decodeAnimation opens the configured file and
 * hands the stream to decodeGifFromStream. That method reads the stream fully into memory, parses
 * the header, picks a downscale factor from the configured quality and copies out each frame.
 * Opening failures surface as DecodeException, while decode failures are logged and turn into a
 * null result.
 */
package com.oblevel.gifwidget.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.oblevel.gifwidget.anim.DecodeException;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetQuality;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class GifUtils {
    private GifUtils() {}

    /**
     * Decodes the GIF file of the given configuration.
     *
     * @return The decoded animation, or null if decoding failed
     * @throws DecodeException if the file cannot be opened
     */
    public static DecodedAnimation decodeAnimation(
            WidgetConfiguration configuration,
            Context context) throws DecodeException {
        File path = configuration.path;
        WidgetQuality quality = configuration.quality;
        InputStream is = null;
        try {
            is = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new DecodeException(e);
        }
        try {
            // An IOException from reading or decoding is logged and falls through to return null;
            // the finally block closes the stream on every path.
            return decodeGifFromStream(context, is, quality);
        } catch (IOException e) {
            Log.w("gifwidget", "Failed to decode gif", e);
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
            }
        }

        return null;
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(
                Math.max(32 * 1024, inputStream.available()));

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 8 * 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }


    public static DecodedAnimation decodeGifFromStream(Context context,
                                                       InputStream inputStream,
                                                       WidgetQuality quality) throws IOException {
        byte[] bytes = readBytes(inputStream);
        GifHeaderParser headerParser = new GifHeaderParser();
        headerParser.setData(bytes);
        GifHeader header = headerParser.parseHeader();
        // Frame bitmaps are taken from Glide's shared bitmap pool.
        BitmapProvider bitmapProvider = new GifBitmapProvider(Glide.get(context).getBitmapPool());
        StandardGifDecoder decoder = new StandardGifDecoder(bitmapProvider);

        int sampleSize = 1;
        if (quality != WidgetQuality.SOURCE) {
            int widgetSize = quality.getWidgetSize(context);
            // Example: a 1000x600 GIF with a widget size of 300 gives max(3, 2) = 3, rounded down
            // to the power of two 2, halving each side. A GIF smaller than the widget keeps a
            // sample size of 1.
            int sDown = Math.max(header.getHeight() / widgetSize, header.getWidth() / widgetSize);
            if (sDown < 1) {
                sDown = 1;
            }
            sampleSize = Integer.highestOneBit(sDown);
        }

        Log.v("gifwidget", String.format(
                "Gif size %dx%d, sample size %d", header.getWidth(), header.getHeight(), sampleSize));

        decoder.setData(header, ByteBuffer.wrap(bytes), sampleSize);

        // A header parse error is reported first; only if the header is OK does the decoder's own
        // status count.
        int decoderState = header.getStatus() != StandardGifDecoder.STATUS_OK ? header.getStatus() : decoder.getStatus();
        if (decoderState != StandardGifDecoder.STATUS_OK) {
            throw new IOException("Failed to decode, status=" + decoderState);
        }

        int N = decoder.getFrameCount();
        final Bitmap[] bitmaps = new Bitmap[N];
        final int[] frameDelays = new int[N];

        for (int i=0; i<N; i++) {
            // Calls advance before each getNextFrame to move the decoder onto frame i.
            decoder.advance();
            Bitmap bm = decoder.getNextFrame();
            // The immutable copy keeps each frame valid after decoder.clear() below hands the
            // decoder's bitmaps back to the pool.
            bitmaps[i] = bm.copy(bm.getConfig(), false);
            frameDelays[i] = decoder.getNextDelay();
        }

        decoder.clear();

        return new DecodedAnimation(bitmaps, frameDelays);
    }

    public static AnimationDrawable createAnimationDrawable(Context context, DecodedAnimation animation) {
        AnimationDrawable animationDrawable = new AnimationDrawable();
        for (int i=0; i < animation.frameCount; i++) {
            // AnimationDrawable takes the duration in milliseconds, the same unit the playback
            // thread sleeps for.
            int frameDelay = animation.frameDelays[i];
            animationDrawable
                    .addFrame(
                            new BitmapDrawable(context.getResources(), animation.frameBitmaps[i]),
                            frameDelay);
        }
        animationDrawable.setOneShot(false); // or true to play only once
        return animationDrawable;
    }
}
