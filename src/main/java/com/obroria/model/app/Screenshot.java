/*
 * Gson model of one screenshot with a URL, height and width; as Integer, height and width are null
 * when absent. Unlike the other models, height and width have setters, so they can be overwritten
 * after parsing.
 */
package com.obroria.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Screenshot
{
    @Expose
    @SerializedName("url")
    private String  url;

    @Expose
    @SerializedName("height")
    private Integer height;

    @Expose
    @SerializedName("width")
    private Integer width;

    public String getUrl()
    {
        return url;
    }

    public Integer getHeight()
    {
        return height;
    }

    public void setHeight( final Integer height )
    {
        this.height = height;
    }

    public Integer getWidth()
    {
        return width;
    }

    public void setWidth( final Integer width )
    {
        this.width = width;
    }
}
