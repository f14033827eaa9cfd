/*
 * Gson model of one app's details as returned inside AppResponse: name, package, size, icon, and
 * nested developer, file, media and stats objects. Gson fills the fields by reflection from the
 * keys named in @SerializedName. Wrapper types such as Long and nested objects stay null when a
 * key is absent, so callers must check for null before unboxing or dereferencing. The class has
 * only getters and no setters.
 */
package com.obroria.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppDetails
{

    @Expose
    @SerializedName("name")
    private String     name;

    @Expose
    @SerializedName("package")
    private String     packageName; // com.example.XXX

    @Expose
    @SerializedName("size")
    private Long       size;

    @Expose
    @SerializedName("icon")
    private String     icon;

    @Expose
    @SerializedName("developer")
    private Developer  developer;

    @Expose
    @SerializedName("file")
    private FileInfo   file;

    @Expose
    @SerializedName("media")
    private Media      media;

    @Expose
    @SerializedName("stats")
    private Stats      stats;


    public String getName()
    {
        return name;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public Long getSize()
    {
        return size;
    }

    public String getIcon()
    {
        return icon;
    }

    public Developer getDeveloper()
    {
        return developer;
    }

    public FileInfo getFile()
    {
        return file;
    }

    public Media getMedia()
    {
        return media;
    }

    public Stats getStats()
    {
        return stats;
    }
}
