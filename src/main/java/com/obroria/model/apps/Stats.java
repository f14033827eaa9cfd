/*
 * Wraps the rating object found under the JSON key "prating" of an app entry.
 */
package com.obroria.model.apps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Stats {

    @Expose
    @SerializedName("prating")
    private AvgRating rating;

    public AvgRating getRating() {
        return rating;
    }

}
