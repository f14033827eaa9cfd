/*
 * Gson model of the update descriptor, with a version code read from "vercode" and a link. A
 * missing key leaves versionCode at 0 and link null.
 */
package com.obroria.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateInfo
{
    @Expose
    @SerializedName("vercode")
    private int versionCode;
    
    @Expose
    @SerializedName("link")
    private String link;

    public int getVersionCode()
    {
        return versionCode;
    }

    public String getLink()
    {
        return link;
    }
}
