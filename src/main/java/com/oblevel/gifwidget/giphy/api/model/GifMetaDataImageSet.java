/*
 * Gson model of the images object of one result, mapping five named renditions to Still or Gif.
 * Both subclasses inherit the url field of Image; Gif adds the file size. Keys absent from the
 * JSON leave the field null.
 */
package com.oblevel.gifwidget.giphy.api.model;

import com.google.gson.annotations.SerializedName;

public class GifMetaDataImageSet {

    @SerializedName("fixed_width_still")
    private Still fixedWidthStill;

    @SerializedName("fixed_width_small_still")
    private Still fixedWidthSmallStill;

    @SerializedName("fixed_width")
    private Gif fixedWidth;

    @SerializedName("fixed_width_downsampled")
    private Gif fixedWidthDownsampled;

    @SerializedName("downsized")
    private Gif downsized;

    public Still getFixedWidthStill() {
        return fixedWidthStill;
    }

    public Still getFixedWidthSmallStill() {
        return fixedWidthSmallStill;
    }

    public Gif getFixedWidth() {
        return fixedWidth;
    }

    public Gif getFixedWidthDownsampled() {
        return fixedWidthDownsampled;
    }

    public Gif getDownsized() {
        return downsized;
    }

    public class Still extends Image {
    }

    public class Gif extends Image {
        /**
         * Read from the JSON "size" key; stays 0 when the key is absent.
         */
        @SerializedName("size")
        private int fileSize;

        public int getFileSize() {
            return fileSize;
        }
    }

    public class Image {
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
