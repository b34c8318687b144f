/*
 * Gson model of one fetched page: the data array as GifMetaData entries and the pagination object;
 * absent keys leave null.
 */
package com.oblevel.gifwidget.giphy.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResultPage {

    @SerializedName("pagination")
    private Pagination pagination;

    @SerializedName("data")
    private List<GifMetaData> gifMetaDataList;

    public List<GifMetaData> getGifMetaDataList() {
        return gifMetaDataList;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
