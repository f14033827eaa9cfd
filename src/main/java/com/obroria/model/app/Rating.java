/*
 * Gson model of an app's rating: the average, a total and a list of Vote entries, each carrying a
 * count. Missing keys give null, because avg is a Double and total is a Long.
 */
package com.obroria.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Rating
{
    @Expose
    @SerializedName("avg")
    private Double           avg;

    @Expose
    @SerializedName("total")
    private Long             total;

    @Expose
    @SerializedName("votes")
    private List<Vote>       votes;


    public Double getAvg()
    {
        return avg;
    }

    public Long getTotal()
    {
        return total;
    }

    public List<Vote> getVotes()
    {
        return votes;
    }

}
