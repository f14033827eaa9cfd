/*
 * Gson model of app statistics. The rating is read from the "prating" key and the download count
 * from "pdownloads", not from keys matching the field names.
 */
package com.obroria.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Stats
{
    @Expose
    @SerializedName("prating")
    private Rating rating;

    @Expose
    @SerializedName("pdownloads")
    private Long downloads;


    public Rating getRating()
    {
        return rating;
    }

    public Long getDownloads()
    {
        return downloads;
    }
}
