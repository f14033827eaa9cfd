/*
 * Gson model of an app's file entry: version code, path, and the "hardware" object whose sdk value
 * gives the requirement. versionCode is a Long, so it is null, not 0, when missing.
 */
package com.obroria.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FileInfo
{

    @Expose
    @SerializedName("vercode")
    private Long         versionCode;

    @Expose
    @SerializedName("path")
    private String       path;

    @Expose
    @SerializedName("hardware")
    private SdkRequirement hardware;


    public Long getVersionCode()
    {
        return versionCode;
    }

    public String getPath()
    {
        return path;
    }

    public SdkRequirement getHardware()
    {
        return hardware;
    }

}
