/*
 * Gson model of a single vote entry in Rating, holding only a count that is null when absent.
 */
package com.obroria.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Vote
{
    @Expose
    @SerializedName("count")
    private Long count;

    public Long getCount()
    {
        return count;
    }
}
