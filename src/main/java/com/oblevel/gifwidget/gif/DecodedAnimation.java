/*
 * Holds the frames of a decoded GIF with one delay per frame, keeping the given arrays as they
 * are.
 */
package com.oblevel.gifwidget.gif;

import android.graphics.Bitmap;

public final class DecodedAnimation {
    public final Bitmap[] frameBitmaps;
    public final int frameCount;
    public final int[] frameDelays;

    public DecodedAnimation(Bitmap[] frameBitmaps, int[] frameDelays) {
        // These checks guarantee at least one frame and a delay for each, so any index below
        // frameCount is valid in both arrays.
        if (frameBitmaps.length == 0) {
            throw new IllegalArgumentException("frameBitmaps.length == 0");
        }
        if (frameBitmaps.length != frameDelays.length) {
            throw new IllegalArgumentException("frameBitmaps.length != frameDelays.length");
        }
        this.frameCount = frameBitmaps.length;
        this.frameBitmaps = frameBitmaps;
        this.frameDelays = frameDelays;
    }

    public int getAllocationByteCount() {
        int acc = 0;
        for (Bitmap bm: frameBitmaps) {
            acc += bm.getAllocationByteCount();
        }
        return acc;
    }
    public int getByteCount() {
        int acc = 0;
        for (Bitmap bm: frameBitmaps) {
            acc += bm.getByteCount();
        }
        return acc;
    }

    /**
     * Frees every bitmap; the frames must not be shown or read after this.
     */
    public void recycle() {
        for(Bitmap bm : frameBitmaps) {
            bm.recycle();
        }
    }


}
