/*
 * Gson model of an app's texts and images: description, summary, news and a list of Screenshot
 * objects. Each field stays null when its key is missing.
 */
package com.obroria.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Media
{
    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("summary")
    private String summary;

    @Expose
    @SerializedName("news")
    private String news;

    /**
     * This is null, not an empty list, when the key is absent; when present, Gson builds an
     * ArrayList for this List field.
     */
    @Expose
    @SerializedName("screenshots")
    private List<Screenshot> screenshots;

    public String getDescription()
    {
        return description;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getNews()
    {
        return news;
    }

    public List<Screenshot> getScreenshots()
    {
        return screenshots;
    }

}
