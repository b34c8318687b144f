/*
 * Gson model of one entry in a response's data array: its id and its images object.
 */
package com.oblevel.gifwidget.giphy.api.model;

import com.google.gson.annotations.SerializedName;

public class GifMetaData {

    @SerializedName("id")
    private String id;

    @SerializedName("images")
    private GifMetaDataImageSet imageSet;

    public String getId() {
        return id;
    }

    public GifMetaDataImageSet getImageSet() {
        return imageSet;
    }
}
