/*
 * Gson model of one app entry in a fetched list. Each field is filled from the JSON key named in
 * its @SerializedName, and the nested file and stats objects carry the version name and rating.
 * There are no setters, so values come only from deserialization.
 */
package com.obroria.model.apps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppItem {

    @Expose
    @SerializedName("id")
    private long appId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("package")
    private String packageName;

    @Expose
    @SerializedName("size")
    private long size;

    @Expose
    @SerializedName("icon")
    private String icon;

    @Expose
    @SerializedName("graphic")
    private String graphic;

    @Expose
    @SerializedName("file")
    private VersionName file;

    @Expose
    @SerializedName("stats")
    private Stats stats;

    public long getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getSize() {
        return size;
    }

    public String getIcon() {
        return icon;
    }

    public String getGraphic() {
        return graphic;
    }

    public VersionName getFile() {
        return file;
    }

    public Stats getStats() {
        return stats;
    }

}
