/*
 * Holds the average rating from the JSON key "avg"; a missing key leaves 0.0.
 */
package com.obroria.model.apps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AvgRating {

    @Expose
    @SerializedName("avg")
    private double avg;

    public double getAvg() {
        return avg;
    }

}
