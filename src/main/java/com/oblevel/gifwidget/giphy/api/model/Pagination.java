package com.oblevel.gifwidget.giphy.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Position of a result page within the whole result, as the API returns it.
 */
public class Pagination {

    @SerializedName("offset")
    private int offset;

    @SerializedName("count")
    private int count;

    @SerializedName("total_count")
    private int totalCount;
}
